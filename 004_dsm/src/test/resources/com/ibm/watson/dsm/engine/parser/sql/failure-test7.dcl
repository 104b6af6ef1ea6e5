// A statement without its ';' runs into the next one.
INPUT
a: CREATE TABLE a (x int)
b: CREATE TABLE b (x int);
