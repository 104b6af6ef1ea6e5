// A rule for a transient table takes no modifier but CHOOSE.
INPUT
a: CREATE TABLE a (x int);
TRANSIENT
t: CREATE TABLE t (x int);

CLAUSE
t[MSEC=500]: SELECT a.x as x FROM a;
