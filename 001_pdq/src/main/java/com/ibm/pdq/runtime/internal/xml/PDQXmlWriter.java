package com.ibm.pdq.runtime.internal.xml;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes statement sets in the PDQ XML format.
 * <p>
 * The pattern for writing a xml file should be: <br>
 * <ol>
 * <li>pdqXmlWriter.startDocument
 * <li>foreach statementSet
 * <li>--pdqXmlWriter.startStatementSet
 * <li>--foreach stmt
 * <li>----pdqXmlWriter.addStatement(stmt)
 * <li>--endforeach
 * <li>--pdqXmlWriter.endStatementSet
 * <li>endforeach
 * <li>pdqXmlWriter.endDocument
 * </ol>
 */
public class PDQXmlWriter {
    private String encoding_;
    private Writer writer_;

    public PDQXmlWriter(OutputStream writer) {
        try {
            // The same name goes into the XML declaration in startDocument, so the bytes written
            // and the declared encoding agree.
            encoding_ = "UTF-8";
            writer_ = new OutputStreamWriter(writer, encoding_);
        }
        catch (UnsupportedEncodingException ex) {
            // this shouldn't happen with a standard encoding
            throw new RuntimeException(ex);
        }
    }

    /**
     * encoding is only written into the XML declaration; the caller must make sure writer actually
     * encodes with it.
     */
    public PDQXmlWriter(Writer writer, String encoding) {
        this.writer_ = writer;
        this.encoding_ = encoding;
    }

    /**
     * Begin writing the next PDQ <xml>.
     * 
     * @param pdqXml xml
     * @throws IOException if w.append throws
     */
    public void startDocument(PDQXml pdqXml) throws IOException {
        writer_.append("<?xml version=\"1.0\" encoding=\"" + encoding_ + "\"?>");
        writer_.append(XmlTags.CRLF);
        writer_.append(pdqXml.getXmlStart(0));
        // Each step flushes, so output already written reaches the stream even if a later step
        // fails. This class never closes the writer.
        writer_.flush();
    }

    /**
     * Finish off the previous <xml>.
     * <p>
     * If the expected pattern is followed, this is called after a call to endStatementSet.
     * 
     * @param pdqXml xml
     * @throws IOException if w.append throws
     */
    public void endDocument(PDQXml pdqXml) throws IOException {
        writer_.append(XmlTags.CRLF);
        writer_.append(pdqXml.getXmlEnd(0));
        writer_.flush();
    }

    /**
     * Begin a new <statementSet>.
     * <p>
     * If the expected pattern is followed, this is called after a call to startDocument.
     * 
     * @throws IOException if w.append throws
     */
    public void startStatementSet(PDQXmlStatementSet stmtSet) throws IOException {
        writer_.append(XmlTags.CRLF);
        // Indent 2 nests the set under the root. The set then opens statements at 4, and
        // addStatement writes each statement at 6.
        writer_.append(stmtSet.getXmlStart(2));
        writer_.flush();
    }

    /**
     * Finish off the previous <statementSet>.
     * <p>
     * If the expected pattern is followed, this is called after the calls to addStatement.
     * 
     * @param stmtSet statement set
     * @throws IOException if w.append throws
     */
    public void endStatementSet(PDQXmlStatementSet stmtSet) throws IOException {
        writer_.append(stmtSet.getXmlEnd(2));
        writer_.flush();
    }

    /**
     * Add a statement.
     * <p>
     * If the expected pattern is followed, this is called after a call to startStatementSet and before a call to endStatementSet.
     * 
     * @param stmt statement
     * @throws IOException if w.append throws
     */
    public void addStatement(PDQXmlStatement stmt) throws IOException {
        writer_.append(stmt.getXml(6));
        // This trailing line break is why endStatementSet adds none before its closing tags.
        writer_.append(XmlTags.CRLF);
        writer_.flush();
    }

    /**
     * Writes a one-statement sample document to the file named by args[0].
     */
    public static void main(String[] args) {
        String fileName = args[0];

        try {
            FileOutputStream fos = new FileOutputStream(fileName);
            try {
                List<PDQXmlStatement> statements = new ArrayList<PDQXmlStatement>();

                PDQXmlPackage packageInfo = new PDQXmlPackage();
                packageInfo.setPackageName("PACKAGE1");
                packageInfo.setCollectionName("NULLID");
                packageInfo.setConsistencyToken(System.currentTimeMillis());
                packageInfo.setPackageVersion("version1");

                PDQXmlStatementSet stmtSet = new PDQXmlStatementSet();
                stmtSet.setPackage(packageInfo);

                for (int i = 0; i < 1; i++) {
                    PDQXmlStatementDescriptor xmlStatementDescriptor = new PDQXmlStatementDescriptor();
                    xmlStatementDescriptor.setMethodName("jpa.Entity#findByPrimaryKey");
                    xmlStatementDescriptor.setParameterHandlerName(null);

                    PDQXmlParameterMetaData pmd = new PDQXmlParameterMetaData();
                    pmd.init((PreparedStatement) null);
                    xmlStatementDescriptor.setParameterMetadata(pmd);

                    PDQXmlResultSetMetaData rsmd = new PDQXmlResultSetMetaData();
                    rsmd.init(null);
                    xmlStatementDescriptor.setResultSetMetaData(rsmd);
                    xmlStatementDescriptor.setRowHandlerName(null);

                    PDQXmlStatementAttributes cursor = new PDQXmlStatementAttributes();                   
                    // Overrides the default holdability of 2.
                    cursor.setHoldability(1);
                    xmlStatementDescriptor.setStatementAttributes(cursor);

                    final int sectionNumber = 1;
                    xmlStatementDescriptor.setSectionNumber(sectionNumber);
                    xmlStatementDescriptor.setSql("select ...");
                    // "QUERY" makes the statement attributes include cursor details. The statement
                    // has no id, so one is generated when it is written.
                    xmlStatementDescriptor.setStatementType("QUERY");

                    PDQXmlStatement stmt = new PDQXmlStatement();
                    stmt.setPDQXmlStatementDescriptor(xmlStatementDescriptor);
                    statements.add(stmt);
                }

                PDQXml pdqXml = new PDQXml();
                // The sample has no connection, so its origin holds only the origin type.
                PDQXmlOrigin origin = new PDQXmlOrigin();
                origin.setOriginType("OpenJPA");
                pdqXml.setOrigin(origin);

                PDQXmlWriter xmlWriter = new PDQXmlWriter(fos);
                xmlWriter.startDocument(pdqXml);
                xmlWriter.startStatementSet(stmtSet);
                for (int i = 0; i < statements.size(); i++) {
                    xmlWriter.addStatement(statements.get(i));
                }
                xmlWriter.endStatementSet(stmtSet);
                xmlWriter.endDocument(pdqXml);
            }
            finally {
                // The writer was flushed after every step, so closing only the file stream loses
                // nothing.
                fos.close();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
