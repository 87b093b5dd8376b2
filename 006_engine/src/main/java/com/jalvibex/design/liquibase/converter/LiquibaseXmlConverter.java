/*
 * Turns a DatabaseChangeLog model into Liquibase changelog XML by streaming it with StAX into an
 * in-memory buffer, then returns the bytes. The root element carries the changelog namespace and
 * schema location, followed by all properties and then each change set. Within a change set,
 * createTable changes are written before createIndex changes. Optional attributes go through
 * writeAttribute, which leaves out null values, and any XMLStreamException is rethrown as a
 * FlowableException.
 */
package com.jalvibex.design.liquibase.converter;

import com.jalvibex.design.liquibase.model.ChangeSet;
import com.jalvibex.design.liquibase.model.Column;
import com.jalvibex.design.liquibase.model.CreateIndex;
import com.jalvibex.design.liquibase.model.CreateTable;
import com.jalvibex.design.liquibase.model.DatabaseChangeLog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.flowable.common.engine.api.FlowableException;

/**
 * Writes a change log as Liquibase XML (UTF-8).
 */
public class LiquibaseXmlConverter {

    protected static final String NAMESPACE = "http://www.liquibase.org/xml/ns/dbchangelog";
    /**
     * As XML Schema requires, schemaLocation is a space-separated pair: the namespace URI first,
     * then the XSD location.
     */
    protected static final String SCHEMA_LOCATION = NAMESPACE + " http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-4.4.xsd";

    public byte[] convertToXml(DatabaseChangeLog changeLog) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The same encoding name goes to both the writer and the XML declaration, so the
            // declared and actual encodings match.
            XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, StandardCharsets.UTF_8.name());
            xml.writeStartDocument(StandardCharsets.UTF_8.name(), "1.0");
            xml.writeStartElement("databaseChangeLog");
            xml.writeDefaultNamespace(NAMESPACE);
            xml.writeNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            // Uses the xsi prefix bound on the line before; that binding must be written before
            // any attribute that relies on it.
            xml.writeAttribute("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation", SCHEMA_LOCATION);
            writeAttribute(xml, "logicalFilePath", changeLog.getLogicalFilePath());

            for (DatabaseChangeLog.Property property : changeLog.getProperties()) {
                // writeEmptyElement opens a self-closing element, the attributes written next
                // attach to it, and no writeEndElement follows. Only dbms is optional, so a
                // property without one omits that attribute.
                xml.writeEmptyElement("property");
                xml.writeAttribute("name", property.name());
                xml.writeAttribute("value", property.value());
                writeAttribute(xml, "dbms", property.dbms());
            }

            for (ChangeSet changeSet : changeLog.getChangeSets()) {
                // Every createTable of the set is written before every createIndex, whatever order
                // they were added in relative to each other.
                xml.writeStartElement("changeSet");
                xml.writeAttribute("id", changeSet.getId());
                xml.writeAttribute("author", changeSet.getAuthor());
                for (CreateTable createTable : changeSet.getCreateTables()) {
                    writeCreateTable(xml, createTable);
                }
                for (CreateIndex createIndex : changeSet.getCreateIndexes()) {
                    xml.writeStartElement("createIndex");
                    xml.writeAttribute("indexName", createIndex.indexName());
                    xml.writeAttribute("tableName", createIndex.tableName());
                    for (String columnName : createIndex.columnNames()) {
                        xml.writeEmptyElement("column");
                        xml.writeAttribute("name", columnName);
                    }
                    xml.writeEndElement();
                }
                xml.writeEndElement();
            }

            xml.writeEndElement();
            xml.writeEndDocument();
            xml.close();
        } catch (XMLStreamException e) {
            throw new FlowableException("Could not write Liquibase change log", e);
        }
        return out.toByteArray();
    }

    protected void writeCreateTable(XMLStreamWriter xml, CreateTable createTable) throws XMLStreamException {
        // With onFail MARK_RAN, Liquibase records the change set as run without executing it when
        // the table already exists.
        if (createTable.isAddExistsPreCondition()) {
            xml.writeStartElement("preConditions");
            xml.writeAttribute("onFail", "MARK_RAN");
            xml.writeStartElement("not");
            xml.writeEmptyElement("tableExists");
            xml.writeAttribute("tableName", createTable.getName());
            xml.writeEndElement();
            xml.writeEndElement();
        }

        xml.writeStartElement("createTable");
        xml.writeAttribute("tableName", createTable.getName());
        for (Column column : createTable.getColumns()) {
            // A primary key column is opened as a full element so it can hold a constraints child;
            // other columns are self-closing. Example: a primary key id becomes a column
            // containing constraints primaryKey=true nullable=false, while a plain name column is
            // a bare column element.
            if (column.isPrimaryKey()) {
                xml.writeStartElement("column");
            } else {
                xml.writeEmptyElement("column");
            }
            xml.writeAttribute("name", column.getName());
            writeAttribute(xml, "type", column.getType());
            if (column.isPrimaryKey()) {
                xml.writeEmptyElement("constraints");
                xml.writeAttribute("primaryKey", "true");
                xml.writeAttribute("nullable", "false");
                // Closes the primary key column; self-closing columns need no end call.
                xml.writeEndElement();
            }
        }
        xml.writeEndElement();
    }

    protected void writeAttribute(XMLStreamWriter xml, String name, String value) throws XMLStreamException {
        // Only null is skipped; an empty string still produces an empty attribute.
        if (value != null) {
            xml.writeAttribute(name, value);
        }
    }
}
