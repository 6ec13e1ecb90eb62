/*
 * Root model type holding only a public integer id, which each subclass passes up through its
 * constructor.
 */
package app.data;

import java.io.Serializable;

public class BaseModel implements Serializable {
    public int id = 0;

    public BaseModel(int id) {
        this.id = id;
    }
}
