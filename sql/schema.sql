-- MPS模拟批量数据库表结构（MySQL / MariaDB）

DROP TABLE IF EXISTS mps_batch_simulation;
CREATE TABLE mps_batch_simulation (
    batch_date DATE NOT NULL PRIMARY KEY,
    batch_status CHAR(1) NOT NULL,
    batch_msg VARCHAR(500),
    create_time DATETIME,
    update_time DATETIME
) DEFAULT CHARSET=utf8mb4;

-- status: '0'可执行
DROP TABLE IF EXISTS business_subcategory;
CREATE TABLE business_subcategory (
    type_id VARCHAR(20) NOT NULL PRIMARY KEY,
    name VARCHAR(100),
    status CHAR(1) NOT NULL DEFAULT '0',
    pricing_rule DECIMAL(18,2)
) DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS business_percentage;
CREATE TABLE business_percentage (
    branch_id VARCHAR(64) NOT NULL PRIMARY KEY,
    jb_percent DECIMAL(10,4),
    yx_percent DECIMAL(10,4)
) DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS sys_dept;
CREATE TABLE sys_dept (
    dept_id BIGINT NOT NULL PRIMARY KEY,
    dept_name VARCHAR(100),
    dept_category VARCHAR(64)
) DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS sys_user;
CREATE TABLE sys_user (
    mkt_no VARCHAR(64) NOT NULL PRIMARY KEY,
    nick_name VARCHAR(100),
    id_card VARCHAR(32),
    tenant_id VARCHAR(20),
    dept_id BIGINT
) DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS mps_market;
CREATE TABLE mps_market (
    jb_id VARCHAR(64),
    yx_id VARCHAR(64),
    dept_id BIGINT,
    subcategory_id VARCHAR(20),
    entry_date DATE,
    magnetic_card_id VARCHAR(64),
    del_flag CHAR(1) NOT NULL DEFAULT '0'
) DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS mps_magneticcard;
CREATE TABLE mps_magneticcard (
    magnetic_card_id VARCHAR(64) NOT NULL PRIMARY KEY
) DEFAULT CHARSET=utf8mb4;

-- record_month: yyyy-MM
DROP TABLE IF EXISTS mps_emp_add_items;
CREATE TABLE mps_emp_add_items (
    marketing_code VARCHAR(64),
    record_month VARCHAR(7),
    add_item DECIMAL(18,2) NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS marketing_performance;
CREATE TABLE marketing_performance (
    branch_name VARCHAR(100),
    branch_id VARCHAR(64),
    marketer_name VARCHAR(100),
    marketer_id_card VARCHAR(32),
    marketer_code VARCHAR(64),
    marketer_position VARCHAR(64),
    record_date DATE,
    tenant_id VARCHAR(20),
    create_dept BIGINT,
    report_type CHAR(1),
    zhi_e_individual_count INT NOT NULL DEFAULT 0,
    zhi_e_individual_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    zhi_e_inactive_count INT NOT NULL DEFAULT 0,
    zhi_e_inactive_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    zhi_e_enterprise_count INT NOT NULL DEFAULT 0,
    zhi_e_enterprise_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    corporate_mobile_bank_count INT NOT NULL DEFAULT 0,
    corporate_mobile_bank_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    new_merchant_first_month_count INT NOT NULL DEFAULT 0,
    new_merchant_first_month_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    new_merchant_retention_quarter_count INT NOT NULL DEFAULT 0,
    new_merchant_retention_quarter_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    existing_merchant_retention_count INT NOT NULL DEFAULT 0,
    existing_merchant_retention_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    online_payment_count INT NOT NULL DEFAULT 0,
    online_payment_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    magnetic_to_ic_card_count INT NOT NULL DEFAULT 0,
    magnetic_to_ic_card_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    new_bank_card_count INT NOT NULL DEFAULT 0,
    new_bank_card_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    new_social_card_count INT NOT NULL DEFAULT 0,
    new_social_card_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    loan_customer_social_card_count INT NOT NULL DEFAULT 0,
    loan_customer_social_card_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    employee_social_card_count INT NOT NULL DEFAULT 0,
    employee_social_card_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    activated_social_card_count INT NOT NULL DEFAULT 0,
    activated_social_card_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    e_social_card_count INT NOT NULL DEFAULT 0,
    e_social_card_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    medical_e_voucher_count INT NOT NULL DEFAULT 0,
    medical_e_voucher_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    zhi_e_pay_count INT NOT NULL DEFAULT 0,
    zhi_e_pay_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    huinong_farmer_count INT NOT NULL DEFAULT 0,
    huinong_farmer_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    huinong_buyer_count INT NOT NULL DEFAULT 0,
    huinong_buyer_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    water_fee_collection_count INT NOT NULL DEFAULT 0,
    water_fee_collection_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    heat_fee_collection_count INT NOT NULL DEFAULT 0,
    heat_fee_collection_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    electricity_fee_collection_count INT NOT NULL DEFAULT 0,
    electricity_fee_collection_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    traffic_fine_collection_count INT NOT NULL DEFAULT 0,
    traffic_fine_collection_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    new_party_fee_unit_count INT NOT NULL DEFAULT 0,
    new_party_fee_unit_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    new_union_fee_unit_count INT NOT NULL DEFAULT 0,
    new_union_fee_unit_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    new_property_fee_unit_count INT NOT NULL DEFAULT 0,
    new_property_fee_unit_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    new_meal_fee_unit_count INT NOT NULL DEFAULT 0,
    new_meal_fee_unit_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    new_foreign_account_count INT NOT NULL DEFAULT 0,
    new_foreign_account_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    new_personal_wealth_count INT NOT NULL DEFAULT 0,
    new_personal_wealth_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    new_corporate_wealth_count INT NOT NULL DEFAULT 0,
    new_corporate_wealth_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    wealth_sales_count INT NOT NULL DEFAULT 0,
    wealth_sales_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    fixed_term_wealth_count INT NOT NULL DEFAULT 0,
    fixed_term_wealth_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    new_housing_fund_customer_count INT NOT NULL DEFAULT 0,
    new_housing_fund_customer_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    housing_fund_customer_count INT NOT NULL DEFAULT 0,
    housing_fund_customer_amount DECIMAL(18,2) NOT NULL DEFAULT 0,
    add_item DECIMAL(18,2) NOT NULL DEFAULT 0,
    total_count INT NOT NULL DEFAULT 0,
    total_amount DECIMAL(18,2) NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;
