/*
 * Holds one contact as string keys and values. toString appends the IME value and the TELEFONSKA
 * value wrapped as " <...>" in HashMap iteration order, which is not fixed, so the number may come
 * first. Every other key, such as TIP, is skipped, and an empty map prints "{}".
 */
package si.obdanix.miniklapasms;

import java.util.HashMap;
import java.util.Map;

/**
 * Kontakt s kljuci Tag.IME, Tag.TELEFONSKA in Tag.TIP; toString izpise ime in telefonsko.
 *
 */
public class ContactMap extends HashMap<String, String>{
    @Override
    public String toString(){
        String s;
        if (this.isEmpty()){
            s="{}";
        }else{
            StringBuilder buf = new StringBuilder();
            for (Map.Entry<String, String> entry : this.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if(key.equals(Tag.IME.name())){
                    buf.append(value);
                }else if(key.equals(Tag.TELEFONSKA.name())){
                    buf.append(" <"); buf.append(value); buf.append(">");
                }
                
            }            
            s = buf.toString();
        }
        return s;
    }
}
