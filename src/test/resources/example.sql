create table if not exists item (id varchar(10) primary key, code varchar(10), name varchar(40), price decimal(10, 2), created timestamp);
merge into item key (id) values
  ('1001', 'A1', 'Apple', 3.50, '2020-01-01 08:00:00'),
  ('1002', 'B2', 'Banana', 1.20, '2020-01-01 12:30:00'),
  ('1003', 'C3', 'Cherry', 8.00, '2020-02-15 18:45:00'),
  ('1004', 'D4', 'Date', 5.75, '2020-03-01 09:15:00');
