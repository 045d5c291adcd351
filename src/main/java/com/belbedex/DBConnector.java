/*
 * Builds one shared MongoDB client from an encoded configuration file and hands out its database.
 * The constructor does setup only while the static client is null: it picks the host and data
 * directory from the environment, reads conf.rhk, Base64-decodes it, and cuts the server URL,
 * database name, user name and password out of tag(value) markers. getDB relies on that static
 * state, so a constructor must have completed first.
 */
package com.belbedex;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Base64;

public class DBConnector 
{
    private static String IP_ADDRESS;
    private static String DATA_DIR;

    private static String CONN_STR;

    private static String SERVER_URL;
    private static String DBNAME;

    private static String USERNAME;
    private static String PASS;

    /**
     * Shared by all instances; once set, later constructors skip the whole setup.
     */
    private static MongoClient mongoClient;
  
    public DBConnector () throws Exception
    {
        if (mongoClient == null)
        {
            IP_ADDRESS = System.getenv("OPENSHIFT_DIY_IP");
            
            // An unset variable selects local mode: localhost and a data directory beside the
            // working directory.
            if (IP_ADDRESS == null) 
            {
            	IP_ADDRESS = "localhost";
            	DATA_DIR = System.getProperty("user.dir") + "/../CatalogApp_OpenShift_Private/";
            }
            else
            {
            	DATA_DIR = System.getenv("OPENSHIFT_DATA_DIR");
            }
            
            File file = new File(DATA_DIR + "conf.rhk");
            FileInputStream inputStream;
            byte[] containerData = null;

            try 
            {
                inputStream = new FileInputStream (file);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte buf[] = new byte[8192];    // Force 8K blocks.
                int bytesRead;
                                
                // Loops until read returns no bytes, so the whole file is collected whatever its
                // size.
                while ((bytesRead = inputStream.read(buf, 0, buf.length)) > 0)
                    outputStream.write(buf, 0, bytesRead);

                containerData = outputStream.toByteArray();
                inputStream.close();
                
                // WARNING!!! Do NOT modify the provided data from this point forward //

                CONN_STR = new String(Base64.getDecoder().decode(containerData)); 
                int start = 0, end = 0;

		start = CONN_STR.indexOf("serverurl(") + "serverurl(".length();
		end = CONN_STR.indexOf(")", start);

		SERVER_URL = CONN_STR.substring(start, end);

                start = end = 0;
                
                // Each value runs from just after its tag to the next closing parenthesis; for
                // "dbname(shop)" the tag is at 0, so start is 7, end is 11, giving "shop". A
                // missing tag or parenthesis makes substring throw or return the wrong text.
                start = CONN_STR.indexOf("dbname(") + "dbname(".length();
		end = CONN_STR.indexOf(")", start);

		DBNAME = CONN_STR.substring(start, end);

                start = end = 0;

                start = CONN_STR.indexOf("unme(") + "unme(".length();
		end = CONN_STR.indexOf(")", start);

		USERNAME = CONN_STR.substring(start, end);

                start = end = 0;

                start = CONN_STR.indexOf("pwrd(") + "pwrd(".length();
		end = CONN_STR.indexOf(")", start);

		PASS = CONN_STR.substring(start, end);

                // The credential is bound to the same database name that getDB later opens.
                MongoCredential credential = MongoCredential.createCredential(USERNAME, DBNAME, PASS.toCharArray());
        	mongoClient = new MongoClient (Arrays.asList(new ServerAddress(SERVER_URL)), Arrays.asList(credential));
            } 

            catch (FileNotFoundException e) 
            {
                // Only a missing file is rewrapped; other failures, such as invalid Base64,
                // propagate unchanged.
                throw new Exception("Configuration file not found.");
            }
        }
    }

    /**
     * Throws NullPointerException if no constructor has completed, since the static client is set
     * only there.
     */
    public DB getDB()
    {
        return mongoClient.getDB(DBNAME);
    }
}
