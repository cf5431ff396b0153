create table PurchaseOrder(id int primary key, vendor varchar(60), amount decimal(10,2), status varchar(20));
insert into PurchaseOrder values (1, 'Acme', 1200.50, 'Open'), (2, 'Globex', 80.00, 'Open'), (3, 'Initech', 15.25, 'Approved');
