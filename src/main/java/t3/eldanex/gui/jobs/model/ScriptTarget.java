/*
 * Wraps an ArrayField container as a script's output target with a PathValidity that starts valid;
 * toMap and fromMap save and restore the container plus, only for invalid targets, the error
 * message under "invalidPath". Equality and hash code use the container alone, so two targets with
 * the same container but different validity compare equal.
 */
package t3.eldanex.gui.jobs.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import app.utils.document.ArrayField;

public class ScriptTarget {
    private ArrayField container;
    /**
     * The reference is final, but the flag and message inside it change through setValid and
     * setErrorMessage.
     */
    private final PathValidity validity;


    public ScriptTarget(ArrayField container) {
        validity = PathValidity.createValid();
        this.container = container;
    }

    public ArrayField getContainer() {
        return container;
    }

    public String getType() {
        return container.getType().getDescription();
    }



    public Map toMap() {
        Map map =  new HashMap();
        map.put("container", container.toMap());
        // The presence of "invalidPath" is itself the invalid marker: fromMap tests for a non-null
        // value, so even an empty message ("") restores the target as invalid.
        if(!isValid())
        {
            map.put("invalidPath", getErrorMessage());
        }
        return map;
    }
    public static ScriptTarget fromMap(Map map)
    {
        ScriptTarget target = new ScriptTarget(ArrayField.fromMap((Map)map.get("container")));
        if(null != map.get("invalidPath")){
            target.setErrorMessage((String) map.get("invalidPath"));
            target.setValid(false);
        }
        return target;
    }
    @Override
    public boolean equals(Object oCompares) {
        if (this == oCompares) { return true; }
        if (oCompares == null || getClass() != oCompares.getClass()) { return false; }
        ScriptTarget compareTarget = (ScriptTarget) oCompares;
        return Objects.equals(container, compareTarget.container);
    }

    @Override
    public int hashCode() {
        return Objects.hash(container);
    }

    /**
     * The target file path, the container's name; ScriptUnit.setTarget copies this into the file path.
     */
    public String getDescription() {
        return container.getName();
    }

    public void setValid(boolean valid) {
        validity.setValid(valid);
    }

    public void setErrorMessage(String message) {
        validity.setErrorMessage(message);
    }

    public boolean isValid() {
        return validity.isValid();
    }

    public String getErrorMessage() {
        return validity.getErrorMessage();
    }


}
