/*
 * Wraps one declared field together with the receiver captured when the class view built it. Reads
 * return a cached Value that stays in place until this view writes the field. Both reads and
 * writes make the field accessible first and turn any reflection failure into an unchecked
 * exception. Value pairs a read result with the view that produced it.
 */
package me.x150;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

public class ReffyFieldView {
    private final Field         sourceField;
    private final ReffyClassView owner;
    private final Object        ownerInstance;
    private final boolean       isStatic;
    private       Value         cachedValue;

    ReffyFieldView(Object ownerInst, Field source, ReffyClassView owner) {
        sourceField = source;
        this.owner = owner;
        isStatic = Modifier.isStatic(source.getModifiers());
        // Static fields ignore the receiver, so none is kept; get and set reject an instance field
        // whose receiver is null.
        if (isStatic) {
            ownerInstance = null;
        } else {
            ownerInstance = ownerInst;
        }
    }

    public boolean isStatic() {
        return isStatic;
    }

    public ReffyClassView getOwner() {
        return this.owner;
    }

    public String getName() {
        return sourceField.getName();
    }

    private void throwFieldIsntStatic() {
        throw new ReffyException("Field isn't static but has been obtained as if it was. Use ReffyClass.from(Object) instead of ReffyClass.from(Class)");
    }

    public void set(Object o) {
        if (!isStatic() && ownerInstance == null) {
            throwFieldIsntStatic();
        }
        Util.wrapException("Failed to set field", () -> {
            sourceField.setAccessible(true);
            sourceField.set(ownerInstance, o);
        });
        // The cache is cleared only after a successful write; if the write throws, the old cached
        // value stays.
        cachedValue = null;
    }

    private Value obtainValue() throws Throwable {
        sourceField.setAccessible(true);
        return new Value(sourceField.get(ownerInstance), this);
    }

    public Value get() {
        if (!isStatic() && ownerInstance == null) {
            throwFieldIsntStatic();
        }
        // Once read, the value comes from the cache, so changes made outside this view are not
        // seen; a field holding null still yields a cached non-null Value.
        if (cachedValue != null) {
            return cachedValue;
        }
        return Util.wrapException(String.format("Failed to obtain field %s.%s", owner.getName(), sourceField.getName()), () -> cachedValue = obtainValue());
    }

    @Override
    public String toString() {
        return Util.generateToString(getClass().getName(),
                Map.of(
                        "isStatic", isStatic ? "true" : "false",
                        "name", getName()
                ));
    }

    public static class Value {
        private final Object actualValue;
        private final ReffyFieldView owner;

        Value(Object v, ReffyFieldView owner) {
            this.actualValue = v;
            this.owner = owner;
        }

        public Object get() {
            return this.actualValue;
        }

        @Override
        public String toString() {
            return "Value{" +
                    "actualValue=" + actualValue +
                    ", owner=" + owner +
                    '}';
        }

        public ReffyFieldView getOwner() {
            return owner;
        }

        @SuppressWarnings("unchecked")
        public <T> T into() {
            // T is erased, so this cast checks nothing; a type mismatch surfaces where the caller
            // uses the result.
            return Util.wrapException("Cannot cast " + (actualValue == null ? "null" : actualValue.getClass().getSimpleName()) + " to T", () -> (T) get());
        }
    }
}
