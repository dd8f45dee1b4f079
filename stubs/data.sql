-- Schema of the stand-in database (tables named as the entities, columns as the fields) and a
-- small sample: organizations 100 (A01), 200 (B01) and 300 (C01); period 202612, book type 1,
-- account table 1.
DROP TABLE IF EXISTS bd_accountview, bd_customer, bd_supplier, bos_org, gl_balance;

-- One row per check item entry of an account version.
CREATE TABLE bd_accountview (
    id BIGINT,
    number VARCHAR(50),
    name VARCHAR(100),
    "checkitementry.asstactitem.flexfield" VARCHAR(50),
    "checkitementry.asstactitem.valuesource" VARCHAR(50),
    startdate DATE,
    enddate DATE
);
-- internal_company: the organization that the client stands for, 0 for none.
CREATE TABLE bd_customer (id BIGINT, masterid BIGINT, internal_company BIGINT);
CREATE TABLE bd_supplier (id BIGINT, masterid BIGINT, internal_company BIGINT);
CREATE TABLE bos_org (id BIGINT, number VARCHAR(50), name VARCHAR(100));
-- One column per flex field that the accounts name.
CREATE TABLE gl_balance (
    org BIGINT,
    booktype BIGINT,
    accounttable BIGINT,
    period BIGINT,
    account BIGINT,
    endfor DECIMAL(19, 2),
    f0001 BIGINT,
    f0002 BIGINT,
    f0003 BIGINT
);

INSERT INTO bos_org VALUES (100, 'A01', 'Org A'), (200, 'B01', 'Org B'), (300, 'C01', 'Org C');

-- 1221 has a check item from another source, so the service leaves it out.
INSERT INTO bd_accountview VALUES
    (11, '1122', 'Accounts receivable', 'f0001', 'bd_customer', DATE '2020-01-01', DATE '2099-12-31'),
    (22, '2202', 'Accounts payable', 'f0002', 'bd_supplier', DATE '2020-01-01', DATE '2099-12-31'),
    (33, '1221', 'Other receivables', 'f0003', 'bd_project', DATE '2020-01-01', DATE '2099-12-31');

-- Customers 1, 2, 3 and suppliers 11, 12, 13 stand for 100, 200, 300; customer 4 and supplier 14
-- for no organization.
INSERT INTO bd_customer VALUES (1, 1, 100), (2, 2, 200), (3, 3, 300), (4, 4, 0);
INSERT INTO bd_supplier VALUES (11, 11, 100), (12, 12, 200), (13, 13, 300), (14, 14, 0);

-- 100 and 200 balance: 1000 against -1000. 100 and 300 do not: 500 against -450.
-- 200 and 300 are seen only from 300's books: 300 on a customer that stands for 200.
INSERT INTO gl_balance (org, booktype, accounttable, period, account, endfor, f0001, f0002, f0003) VALUES
    (100, 1, 1, 202612, 11, 1000, 2, NULL, NULL),
    (100, 1, 1, 202612, 11, 500, 3, NULL, NULL),
    (100, 1, 1, 202612, 11, 700, 4, NULL, NULL),
    (100, 1, 1, 202612, 33, 999, NULL, NULL, 2),
    (200, 1, 1, 202612, 22, -1000, NULL, 11, NULL),
    (300, 1, 1, 202612, 22, -450, NULL, 11, NULL),
    (300, 1, 1, 202612, 11, 300, 2, NULL, NULL);
