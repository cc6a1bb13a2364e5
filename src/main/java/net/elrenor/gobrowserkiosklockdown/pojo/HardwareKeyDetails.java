/*
 * Pairs a key name with a boolean flag. The no-arg constructor leaves key null and status false,
 * and Serializable allows the pair to pass through Java serialization.
 */
package net.elrenor.gobrowserkiosklockdown.pojo;

import java.io.Serializable;

public class HardwareKeyDetails implements Serializable {
    String key;
    boolean status;

    public HardwareKeyDetails() {

    }

    public String getKey() {
        return key;
    }

    public boolean isStatus() {
        return status;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public HardwareKeyDetails(String key,boolean status){
        this.key= key;
        this.status =status;
    }
}
