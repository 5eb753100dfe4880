/*
 * Stand-in for the embedded SQL engine's table function base class (com.ibm.jqe.sql.vti). Hands on
 * to Apache Derby's: a result set that Derby reads as the rows of a table function.
 */
package com.ibm.jqe.sql.vti;

public abstract class VTITemplate extends org.apache.derby.vti.VTITemplate {
}
