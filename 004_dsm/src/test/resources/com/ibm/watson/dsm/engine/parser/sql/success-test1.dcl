// input neighbor(int node);
input
neighbor: CREATE TABLE neighbor (node int);

// input initcolor(char[10] color);
input
initcolor: CREATE TABLE initcolor (color varchar(10));

// persistent mycolor(char[10] color);
persistent
mycolor: CREATE TABLE mycolor (color varchar(10), TOC_INTERNAL_ timestamp);

// persistent color(int ynode, char[10] ycolor);
persistent
color: CREATE TABLE color (ynode int, ycolor varchar(10), TOC_INTERNAL_ timestamp);

// transient numberOfReds(int reds);
transient
numberOfReds: CREATE TABLE numberOfReds (reds int);

// transient numberOfBlues(int blues);
transient
numberOfBlues: CREATE TABLE numberOfBlues (blues int);

// transient newcolor(int node);
transient
newcolor: CREATE TABLE newcolor (node int);

// transport ncolor(int Ynode, char[10] color);
transport
ncolor: CREATE TABLE ncolor (DEST_INTERNAL_ varchar(128), SRC_INTERNAL_ varchar(128), Ynode int, color varchar(10), TOC_INTERNAL_ timestamp);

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

// newcolor(Y) :=  ncolor(Y, C), not color(Y, C);
newcolor: SELECT ncolor.Ynode as node FROM ncolor
	WHERE (NOT EXISTS (SELECT * FROM color WHERE color.ynode = ncolor.Ynode AND color.ycolor = ncolor.color));

// color(Y, C) +=  ncolor(Y, C), not color(Y, C);
color[END]: SELECT ncolor.Ynode as ynode, ncolor.color as ycolor, CURRENT_TIMESTAMP as TOC_INTERNAL_ FROM ncolor
	WHERE (NOT EXISTS (SELECT * FROM color WHERE color.ynode = ncolor.Ynode AND color.ycolor = ncolor.color));

// color(Y, C) -=  color(Y, C), newcolor(Y);
color[DELETE,END]: SELECT color.ynode as ynode, color.ycolor as ycolor, CURRENT_TIMESTAMP as TOC_INTERNAL_ FROM color, newcolor
	WHERE color.ynode = newcolor.node;

// numberOfReds(COUNT(Y)) :=  color(Y, "red");
numberOfReds: SELECT COUNT(color.ynode) as reds FROM color
	WHERE color.ycolor = 'red';

// numberOfBlues(COUNT(Y)) :=  color(Y, "blue");
numberOfBlues: SELECT COUNT(color.ynode) as blues FROM color
	WHERE color.ycolor = 'blue';

// block;
BLOCK

// mycolor(C) +=  initcolor(C), not mycolor("red"), not mycolor("blue");
mycolor[END]: SELECT initcolor.color as color, CURRENT_TIMESTAMP as TOC_INTERNAL_ FROM initcolor
	WHERE (NOT EXISTS (SELECT * FROM mycolor WHERE mycolor.color = 'red'))
		AND (NOT EXISTS (SELECT * FROM mycolor as mycolor1 WHERE mycolor1.color = 'blue'));

// mycolor("blue") +=  numberOfReds(R), numberOfBlues(B) : B >= R;
mycolor[END]: SELECT 'blue' as color, CURRENT_TIMESTAMP as TOC_INTERNAL_ FROM numberOfReds, numberOfBlues
	WHERE (numberOfBlues.blues >= numberOfReds.reds);

// mycolor("red") +=  numberOfReds(R), numberOfBlues(B) : B < R : choose(1);
mycolor[END,CHOOSE=1]: SELECT 'red' as color, CURRENT_TIMESTAMP as TOC_INTERNAL_ FROM numberOfReds, numberOfBlues
	WHERE (numberOfBlues.blues < numberOfReds.reds);

// mycolor("blue") -=  numberOfReds(R), numberOfBlues(B) : B < R;
mycolor[DELETE,END]: SELECT 'blue' as color, CURRENT_TIMESTAMP as TOC_INTERNAL_ FROM numberOfReds, numberOfBlues
	WHERE (numberOfBlues.blues < numberOfReds.reds);

// mycolor("red") -=  numberOfReds(R), numberOfBlues(B) : B >= R;
mycolor[DELETE,END]: SELECT 'red' as color, CURRENT_TIMESTAMP as TOC_INTERNAL_ FROM numberOfReds, numberOfBlues
	WHERE (numberOfBlues.blues >= numberOfReds.reds);

// ncolor(Y, C)@"self" +=  neighbor(Y), mycolor(C) : MSEC=500;
ncolor[MSEC=500,END]: SELECT 'self' as DEST_INTERNAL_, ${static:self} as SRC_INTERNAL_, neighbor.node as Ynode, mycolor.color as color, CURRENT_TIMESTAMP as TOC_INTERNAL_ FROM neighbor, mycolor;


