/*
 * Inserts each argument as a document with field name into items, then prints every document in
 * items.
 */
package com.belbedex;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

public class Example
{
    public static void main(String[] args) throws Exception
    {
        DBCollection items = new DBConnector().getDB().getCollection("items");

        for (String name : args)
            items.insert(new BasicDBObject("name", name));

        items.find().forEach(System.out::println);
    }
}
