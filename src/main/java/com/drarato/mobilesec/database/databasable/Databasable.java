package com.drarato.mobilesec.database.databasable;

/*
 * All classes that handler data to database must implement this interface.
 */
public interface Databasable {
    
}
