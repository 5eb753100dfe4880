// The zero.config language (ANTLR 2). The build generates Config2Lexer and Config2Parser into
// zero.core.config.antlr; they report every value to a ConfigLoader.Handler.
//
//   # a comment, to the end of the line
//   /config/key = value          set a global context key (the first value set wins)
//   /config/key += value         append to a list, merge into a map
//   name = value                 set a variable
//   @include "file" {name: value, ...}   load another file, the map giving it variables
//
// Values: "strings" (with \" \\ \n \t \r \$ escapes and ${ref} replaced by its text),
// integers, decimals, true, false, null, ${ref} (a variable, or a global context key when it
// starts with "/"), [lists] and {maps} whose keys are strings, names or integers.
header {
package zero.core.config.antlr;

import java.util.List;
import java.util.Map;
import zero.core.config.ConfigLoader;
}

class Config2Parser extends Parser;
options {
    k = 2;
    defaultErrorHandler = false;
}
// The order fixes the token types: INT is 17, which LoadHandler relies on.
tokens {
    GCKEY; IDENT; ASSIGN; APPEND; INCLUDE; STRING; REF; LBRACK; RBRACK; LBRACE; RBRACE; COMMA; COLON;
    INT; FLOAT;
}
{
    private ConfigLoader.Handler handler;

    public Config2Parser(Config2Lexer lexer) {
        this((TokenStream) lexer);
        handler = lexer.getHandler();
        setFilename(lexer.getFilename());
    }
}

config
    : (statement)* EOF
    ;

statement
    { Object v; }
    : k:GCKEY
        ( ASSIGN v=value { handler.gcSet(k, k.getText(), v); }
        | APPEND v=value { handler.gcAppend(k, k.getText(), v); }
        )
    | n:IDENT ASSIGN v=value { handler.variableSet(n, v); }
    | INCLUDE f:STRING ( v=map | { v = null; } ) { handler.includeFile(f, v); }
    ;

value returns [Object v = null]
    : s:STRING { v = s.getText(); }
    | i:INT { v = handler.number(i); }
    | d:FLOAT { v = handler.number(d); }
    | "true" { v = Boolean.TRUE; }
    | "false" { v = Boolean.FALSE; }
    | "null"
    | r:REF { v = handler.getReference(r); }
    | v=list
    | v=map
    ;

list returns [List<Object> l = handler.newList()]
    { Object v; }
    : LBRACK ( v=value { handler.listAdd(l, v); } ( COMMA v=value { handler.listAdd(l, v); } )* )? RBRACK
    ;

map returns [Map<Object, Object> m = handler.newMap()]
    { Object[] p; }
    : LBRACE ( p=pair { handler.mapPut(m, p); } ( COMMA p=pair { handler.mapPut(m, p); } )* )? RBRACE
    ;

pair returns [Object[] p = null]
    { Object k = null; Object v; }
    : ( s:STRING { k = s.getText(); } | n:IDENT { k = n.getText(); } | i:INT { k = i.getText(); } )
      COLON v=value { p = handler.newPair(k, v); }
    ;

class Config2Lexer extends Lexer;
options {
    k = 2;
    charVocabulary = '\u0000'..'\uFFFE';
    testLiterals = false;
    defaultErrorHandler = false;
}
{
    private ConfigLoader.Handler handler;

    public void setHandler(ConfigLoader.Handler handler) {
        this.handler = handler;
    }

    public ConfigLoader.Handler getHandler() {
        return handler;
    }
}

WS
    : ( ' ' | '\t' | '\f' | '\r' | '\n' { newline(); } )+ { $setType(Token.SKIP); }
    ;

COMMENT
    : '#' (~('\n'))* { $setType(Token.SKIP); }
    ;

GCKEY
    : '/' (~(' ' | '\t' | '\f' | '\r' | '\n' | '=' | '+' | '"' | ',' | ']' | '}'))*
    ;

IDENT
    options { testLiterals = true; }
    : ('a'..'z' | 'A'..'Z' | '_') ('a'..'z' | 'A'..'Z' | '_' | '0'..'9' | '.' | '-')*
    ;

INT
    : ('-')? ('0'..'9')+ ( '.' ('0'..'9')+ (EXPONENT)? { $setType(FLOAT); } | EXPONENT { $setType(FLOAT); } )?
    ;

protected EXPONENT
    : ('e' | 'E') ('+' | '-')? ('0'..'9')+
    ;

ASSIGN : '=' ;
APPEND : "+=" ;
INCLUDE : "@include" ;
LBRACK : '[' ;
RBRACK : ']' ;
LBRACE : '{' ;
RBRACE : '}' ;
COMMA : ',' ;
COLON : ':' ;

REF
    : "${"! (~('}' | '\n'))+ '}'!
    ;

STRING
    : '"'! ( ESC | ('$' '{') => INTERPOLATION | ~('"' | '\\' | '\n' | '\r') )* '"'!
    ;

protected ESC
    : '\\'!
        ( 'n' { $setText("\n"); }
        | 't' { $setText("\t"); }
        | 'r' { $setText("\r"); }
        | '"'
        | '\\'
        | '$'
        )
    ;

protected INTERPOLATION
    : r:REF! { $append(handler.getReferenceValue(r)); }
    ;
