-- Demo data of the JDBC run (H2 runs this when the run's database opens).
CREATE TABLE Customers (ID VARCHAR(10) PRIMARY KEY, Name VARCHAR(50) NOT NULL, City VARCHAR(30));
CREATE TABLE Orders (ID INT PRIMARY KEY, CustomerID VARCHAR(10), OrderDate DATE, Amount DECIMAL(10,2),
  CONSTRAINT Customer FOREIGN KEY (CustomerID) REFERENCES Customers(ID));
INSERT INTO Customers VALUES ('ALFKI', 'Alfreds Futterkiste', 'Berlin'), ('BONAP', 'Bon app''', 'Marseille'),
  ('WOLZA', 'Wolski Zajazd', 'Warszawa');
INSERT INTO Orders VALUES (1, 'ALFKI', DATE '2024-03-01', 120.50), (2, 'ALFKI', DATE '2024-03-15', 80.00),
  (3, 'BONAP', DATE '2024-04-02', 310.25), (4, 'WOLZA', DATE '2024-05-20', 45.90);
