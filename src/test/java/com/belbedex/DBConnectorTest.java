/*
 * Checks that DBConnector fails when its directory holds no conf.rhk, then writes a Base64 conf
 * naming server, database and login, and expects a working connection.
 */
package com.belbedex;

import static org.junit.Assert.*;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.Test;

public class DBConnectorTest
{
    @Test
    public void opensTheDatabaseThatConfNames() throws Exception
    {
        Path confDir = Files.createDirectories(Files.createTempDirectory("t").resolve("CatalogApp_OpenShift_Private"));
        // DBConnector is expected to find conf.rhk through user.dir.
        System.setProperty("user.dir", confDir.toString());
        assertThrows(Exception.class, DBConnector::new);
        Files.write(confDir.resolve("conf.rhk"), Base64.getEncoder().encode("serverurl(localhost:27318)dbname(catalog)unme(ann)pwrd(secret)".getBytes()));
        // Runs a MongoDB-compatible server from source in a child process, using the port and
        // login written into the conf.
        Process server = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "stubs/MongoStandIn.java", "27318", "ann", "secret").start();

        try
        {
            DB db = new DBConnector().getDB();
            db.getCollection("items").insert(new BasicDBObject("name", "lamp"));

            assertEquals("catalog", db.getName());
            assertEquals("lamp", db.getCollection("items").findOne().get("name"));
        }
        finally
        {
            // Stops the child even after a failed assertion.
            server.destroy();
        }
    }
}
