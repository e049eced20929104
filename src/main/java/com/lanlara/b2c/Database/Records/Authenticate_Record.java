/*
 * Declares an empty record type with no fields or methods.
 */
package com.lanlara.b2c.Database.Records;

public class Authenticate_Record {
}
