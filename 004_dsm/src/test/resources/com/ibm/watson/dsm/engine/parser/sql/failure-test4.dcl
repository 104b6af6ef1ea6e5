INPUT
a: CREATE TABLE a (x int);
BLOCK
b: CREATE TABLE b (x int);
