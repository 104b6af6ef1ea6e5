// A statement before any section header.

a: CREATE TABLE a (x int);
INPUT
b: CREATE TABLE b (x int);
