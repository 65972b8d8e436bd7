load data
append
into table customers_view
fields terminated by ','
trailing nullcols
(first_name, last_name, guardian_name, gender, mob_num, alt_mob_num,
 perm_add1, perm_add2, perm_pin, temp_add1, temp_add2, temp_pin,
 lic_num, lic_type,
 lic_issue_date date "YYYY-MM-DD", lic_exp_date date "YYYY-MM-DD", lic_ren_date date "YYYY-MM-DD", dob date "YYYY-MM-DD")
