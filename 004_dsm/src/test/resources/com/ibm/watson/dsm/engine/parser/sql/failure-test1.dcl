// A rule for a table that no section declares.
INPUT
a: CREATE TABLE a (x int);

PERSISTENT
b: CREATE TABLE b (x int, TOC_INTERNAL_ timestamp);

CLAUSE
b[END]: SELECT a.x as x, CURRENT_TIMESTAMP as TOC_INTERNAL_ FROM a;

c[END]: SELECT a.x as x FROM a;
