-- dladmin's schema, written for PostgreSQL, which stands in for Oracle XE here; stubs/start-db loads it into the database xe.

create table admins (
	admin_id serial primary key,
	first_name text,
	last_name text,
	mob_num text,
	alt_mob_num text,
	email text,
	alt_email text,
	username text not null unique,
	school_name text,
	pwd_hash bytea,
	pwd_token bytea
);

create table customers (
	cust_id serial primary key,
	first_name text,
	last_name text,
	guardian_name text,
	gender text,
	mob_num text,
	alt_mob_num text,
	perm_add1 text,
	perm_add2 text,
	perm_pin text,
	temp_add1 text,
	temp_add2 text,
	temp_pin text,
	dob date
);

create table license (
	lic_num text primary key,
	cust_id integer not null references customers,
	lic_type text,
	lic_issue_date date,
	lic_exp_date date,
	lic_ren_date date
);

-- Columns in the order that Admin.retrieveCustomerDetails reads them and that add_customer takes them.
create view customers_view as
	select c.first_name, c.last_name, c.guardian_name, c.gender, c.mob_num, c.alt_mob_num,
		c.perm_add1, c.perm_add2, c.perm_pin, c.temp_add1, c.temp_add2, c.temp_pin,
		l.lic_num, l.lic_type, l.lic_issue_date, l.lic_exp_date, l.lic_ren_date, c.dob
	from customers c join license l on l.cust_id = c.cust_id;

-- Oracle's trunc for dates, which Admin.retrieveCustomers applies to current_date; PostgreSQL's current_date has no time of day to cut.
create function trunc(d date) returns date language sql immutable as 'select d';

-- Arguments in the order that Admin.signupUser binds them.
create procedure dlapp_add_admin(p_first_name text, p_last_name text, p_mob_num text, p_alt_mob_num text,
		p_email text, p_alt_email text, p_username text, p_school_name text, p_pwd_hash bytea, p_pwd_token bytea)
language sql as $$
	insert into admins (first_name, last_name, mob_num, alt_mob_num, email, alt_email, username, school_name, pwd_hash, pwd_token)
	values (p_first_name, p_last_name, p_mob_num, p_alt_mob_num, p_email, p_alt_email, p_username, p_school_name, p_pwd_hash, p_pwd_token);
$$;

-- Arguments in the order that Admin.addCustomer binds them.
create procedure add_customer(p_first_name text, p_last_name text, p_guardian_name text, p_gender text,
		p_mob_num text, p_alt_mob_num text, p_perm_add1 text, p_perm_add2 text, p_perm_pin text,
		p_temp_add1 text, p_temp_add2 text, p_temp_pin text, p_lic_num text, p_lic_type text,
		p_lic_issue_date date, p_lic_exp_date date, p_lic_ren_date date, p_dob date)
language sql as $$
	with c as (
		insert into customers (first_name, last_name, guardian_name, gender, mob_num, alt_mob_num,
			perm_add1, perm_add2, perm_pin, temp_add1, temp_add2, temp_pin, dob)
		values (p_first_name, p_last_name, p_guardian_name, p_gender, p_mob_num, p_alt_mob_num,
			p_perm_add1, p_perm_add2, p_perm_pin, p_temp_add1, p_temp_add2, p_temp_pin, p_dob)
		returning cust_id
	)
	insert into license (lic_num, cust_id, lic_type, lic_issue_date, lic_exp_date, lic_ren_date)
	select p_lic_num, cust_id, p_lic_type, p_lic_issue_date, p_lic_exp_date, p_lic_ren_date from c;
$$;

-- Same arguments as add_customer; the customer is found by its licence number.
create procedure update_customer(p_first_name text, p_last_name text, p_guardian_name text, p_gender text,
		p_mob_num text, p_alt_mob_num text, p_perm_add1 text, p_perm_add2 text, p_perm_pin text,
		p_temp_add1 text, p_temp_add2 text, p_temp_pin text, p_lic_num text, p_lic_type text,
		p_lic_issue_date date, p_lic_exp_date date, p_lic_ren_date date, p_dob date)
language sql as $$
	update customers set first_name = p_first_name, last_name = p_last_name, guardian_name = p_guardian_name,
		gender = p_gender, mob_num = p_mob_num, alt_mob_num = p_alt_mob_num, perm_add1 = p_perm_add1,
		perm_add2 = p_perm_add2, perm_pin = p_perm_pin, temp_add1 = p_temp_add1, temp_add2 = p_temp_add2,
		temp_pin = p_temp_pin, dob = p_dob
	where cust_id = (select cust_id from license where lic_num = p_lic_num);
	update license set lic_type = p_lic_type, lic_issue_date = p_lic_issue_date,
		lic_exp_date = p_lic_exp_date, lic_ren_date = p_lic_ren_date
	where lic_num = p_lic_num;
$$;

-- Lets SQL*Loader (sql/test.ctl) append rows into the view.
create function customers_view_insert() returns trigger language plpgsql as $$
begin
	call add_customer(new.first_name, new.last_name, new.guardian_name, new.gender, new.mob_num, new.alt_mob_num,
		new.perm_add1, new.perm_add2, new.perm_pin, new.temp_add1, new.temp_add2, new.temp_pin,
		new.lic_num, new.lic_type, new.lic_issue_date, new.lic_exp_date, new.lic_ren_date, new.dob);
	return new;
end;
$$;

create trigger customers_view_insert instead of insert on customers_view
	for each row execute function customers_view_insert();
