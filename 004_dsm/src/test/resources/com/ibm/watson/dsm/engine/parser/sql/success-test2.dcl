ATTRIBUTES
version.major=2;
// input input1(int x, int y);
input
input1: CREATE TABLE input1 (x int, y int);

// persistent output1(int x, int y);
persistent
output1[PREVIOUS=output1_PREV_INTERNAL_]: CREATE TABLE output1 (x int, y int, TOC_INTERNAL_ timestamp);

// persistent output2(int x);
persistent
output2[PREVIOUS=output2_PREV_INTERNAL_]: CREATE TABLE output2 (x int, TOC_INTERNAL_ timestamp);

// action actions(int synchronous, char[128] method, int x);
action
actions: CREATE TABLE actions (synchronous int, method varchar(128), x int);

// Automatically inserted declaration(s):
// persistent output1_PREV_INTERNAL_(int x, int y);
persistent
output1_PREV_INTERNAL_[AUTOMATIC,PRIMARY=output1]: CREATE TABLE output1_PREV_INTERNAL_ (x int, y int, TOC_INTERNAL_ timestamp);

// Automatically inserted declaration(s):
// persistent output2_PREV_INTERNAL_(int x);
persistent
output2_PREV_INTERNAL_[AUTOMATIC,PRIMARY=output2]: CREATE TABLE output2_PREV_INTERNAL_ (x int, TOC_INTERNAL_ timestamp);

// Automatically inserted initialization(s): 
// // Create dummy table

Initialize
DUMMIE_INTERNAL_[AUTOMATIC]: CREATE TABLE DUMMIE_INTERNAL_ (X int);


// Automatically inserted initialization(s): 
// // Load dummy table for SELECT

Initialize
DUMMIE_INTERNAL_[AUTOMATIC]: INSERT INTO DUMMIE_INTERNAL_ VALUES (1);


// 
CLAUSE

// output1(x, y) if  input1(x, y);
output1: SELECT input1.x as x, input1.y as y, CURRENT_TIMESTAMP as TOC_INTERNAL_ FROM input1;

// output2(x) if  output1(x, y)[time=T] : HOUR(T) > 1;
output2: SELECT output1.x as x, CURRENT_TIMESTAMP as TOC_INTERNAL_ FROM output1
	WHERE (HOUR(output1.TOC_INTERNAL_) > 1);

// output2(x) if  prev output1(x, *);
output2: SELECT output1_PREV_INTERNAL_.x as x, CURRENT_TIMESTAMP as TOC_INTERNAL_ FROM output1_PREV_INTERNAL_;

// actions(1, "run", x) if  output2(x);
actions: SELECT 1 as synchronous, 'run' as method, output2.x as x FROM output2;


