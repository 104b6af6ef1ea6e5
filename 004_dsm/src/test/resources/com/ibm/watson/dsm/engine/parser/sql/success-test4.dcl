ATTRIBUTES
version.major=2;

input
request: CREATE TABLE request (node varchar(128), item int);

transport
reply: CREATE TABLE reply (DEST_INTERNAL_ varchar(128), SRC_INTERNAL_ varchar(128), item int, TOC_INTERNAL_ timestamp);

action
notify: CREATE TABLE notify (synchronous int, method varchar(128), item int);

Initialize
// a table every SELECT without a FROM of its own can read
DUMMIE_INTERNAL_[AUTOMATIC]: CREATE TABLE DUMMIE_INTERNAL_ (X int);
DUMMIE_INTERNAL_[AUTOMATIC]: INSERT INTO DUMMIE_INTERNAL_ VALUES (1);

clause
reply[CHOOSE=3,CHOOSE_MIN=1]: SELECT request.node as DEST_INTERNAL_, ${static:self} as SRC_INTERNAL_, request.item as item, CURRENT_TIMESTAMP as TOC_INTERNAL_ FROM request;
BLOCK
notify: SELECT 0 as synchronous, 'log' as method, reply.item as item FROM reply;
BLOCK
notify: SELECT 1 as synchronous, 'print' as method, request.item as item FROM request;
