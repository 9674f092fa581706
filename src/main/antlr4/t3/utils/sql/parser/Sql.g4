grammar Sql;

options { caseInsensitive = true; }

parse
    : statement ';'? EOF
    ;

// Only SELECT is translated; the other kinds are read just far enough to be named and refused.
statement
    : selectStatement                          # select
    | ALTER TABLE rest                         # alterTable
    | ANALYZE rest                             # analyze
    | ATTACH rest                              # attach
    | BEGIN rest                               # begin
    | (COMMIT | END) rest                      # commit
    | CREATE UNIQUE? INDEX rest                # createIndex
    | CREATE (TEMP | TEMPORARY)? TABLE rest    # createTable
    | CREATE (TEMP | TEMPORARY)? TRIGGER rest  # createTrigger
    | CREATE (TEMP | TEMPORARY)? VIEW rest     # createView
    | CREATE VIRTUAL TABLE rest                # createVirtualTable
    | DELETE FROM rest                         # deleteFrom
    | DELETE ~(FROM | ';') rest                # delete
    | DETACH rest                              # detach
    | DROP INDEX rest                          # dropIndex
    | DROP TABLE rest                          # dropTable
    | DROP TRIGGER rest                        # dropTrigger
    | DROP VIEW rest                           # dropView
    | (INSERT | REPLACE) rest                  # insert
    | PRAGMA rest                              # pragma
    | REINDEX rest                             # reindex
    | RELEASE rest                             # release
    | ROLLBACK rest                            # rollback
    | SAVEPOINT rest                           # savepoint
    | UPDATE ~(FROM | ';')* FROM rest          # updateFrom
    | UPDATE ~(FROM | ';')*                    # update
    | VACUUM rest                              # vacuum
    | ~(SELECT | WITH | '(' | ';') rest        # unsupported
    ;

rest
    : ~';'*
    ;

// The translator takes a single part and refuses WITH and compound parts.
selectStatement
    : withClause selectPart (compoundOperator selectPart)* orderBy? limitClause?  # selectCore
    | selectPart (compoundOperator selectPart)* orderBy? limitClause?             # compoundSelect
    | '(' selectStatement ')' orderBy? limitClause?                               # subquery
    ;

withClause
    : WITH RECURSIVE? name AS '(' selectStatement ')' (',' name AS '(' selectStatement ')')*
    ;

compoundOperator
    : UNION ALL?
    | INTERSECT
    | EXCEPT
    ;

// A part without FROM is refused; with FROM the first alternative is taken.
selectPart
    : SELECT distinct? exprList FROM tableSource where? groupBy?            # fromSelect
    | SELECT distinct? exprList (FROM tableSource)? where? groupBy?         # simpleSelect
    ;

distinct
    : DISTINCT
    ;

exprList
    : resultColumn (',' resultColumn)*
    ;

resultColumn
    : '*'
    | expr (AS? name)?
    ;

tableSource
    : (name | '(' selectStatement ')') (AS? name)?
    ;

where
    : WHERE expr
    ;

groupBy
    : GROUP BY expr (',' expr)* having?
    ;

having
    : HAVING expr
    ;

orderBy
    : ORDER BY orderingTerm (',' orderingTerm)*
    ;

orderingTerm
    : expr (ASC | DESC)?
    ;

limitClause
    : LIMIT expr (OFFSET expr)?
    ;

expr
    : literal                                                       # literalExpr
    | name ('.' name)*                                              # columnExpr
    | name '(' (star='*' | expr (',' expr)*)? ')'                   # functionExpr
    | '(' selectStatement ')'                                       # subqueryExpr
    | '(' expr ')'                                                  # parenExpr
    | expr op=('<' | '<=' | '>' | '>=' | '=' | '==' | '!=' | '<>') expr   # compareExpr
    | expr NOT? IN '(' expr (',' expr)* ')'                         # inExpr
    | expr NOT? op=(LIKE | GLOB) literal (ESCAPE literal)?          # likeExpr
    | expr IS NOT? NULL                                             # nullExpr
    | NOT expr                                                      # notExpr
    | expr AND expr                                                 # andExpr
    | expr OR expr                                                  # orExpr
    ;

literal
    : '-'? NUMBER
    | STRING
    | TRUE
    | FALSE
    ;

name
    : IDENTIFIER
    | QUOTED_IDENTIFIER
    ;

ALL : 'all';
ALTER : 'alter';
ANALYZE : 'analyze';
AND : 'and';
AS : 'as';
ASC : 'asc';
ATTACH : 'attach';
BEGIN : 'begin';
BY : 'by';
COMMIT : 'commit';
CREATE : 'create';
DELETE : 'delete';
DESC : 'desc';
DETACH : 'detach';
DISTINCT : 'distinct';
DROP : 'drop';
END : 'end';
ESCAPE : 'escape';
EXCEPT : 'except';
FALSE : 'false';
FROM : 'from';
GLOB : 'glob';
GROUP : 'group';
HAVING : 'having';
IN : 'in';
INDEX : 'index';
INSERT : 'insert';
INTERSECT : 'intersect';
IS : 'is';
LIKE : 'like';
LIMIT : 'limit';
NOT : 'not';
NULL : 'null';
OFFSET : 'offset';
OR : 'or';
ORDER : 'order';
PRAGMA : 'pragma';
RECURSIVE : 'recursive';
REINDEX : 'reindex';
RELEASE : 'release';
REPLACE : 'replace';
ROLLBACK : 'rollback';
SAVEPOINT : 'savepoint';
SELECT : 'select';
TABLE : 'table';
TEMP : 'temp';
TEMPORARY : 'temporary';
TRIGGER : 'trigger';
TRUE : 'true';
UNION : 'union';
UNIQUE : 'unique';
UPDATE : 'update';
VACUUM : 'vacuum';
VIEW : 'view';
VIRTUAL : 'virtual';
WHERE : 'where';
WITH : 'with';

NUMBER : ([0-9]+ ('.' [0-9]*)? | '.' [0-9]+) ('e' [+-]? [0-9]+)?;
STRING : '\'' (~'\'' | '\'\'')* '\'';
IDENTIFIER : [a-z_] [a-z_0-9$]*;
QUOTED_IDENTIFIER : '"' (~'"' | '""')* '"' | '`' (~'`' | '``')* '`' | '[' ~']'* ']';

LINE_COMMENT : '--' ~[\r\n]* -> skip;
BLOCK_COMMENT : '/*' .*? '*/' -> skip;
WS : [ \t\r\n]+ -> skip;
