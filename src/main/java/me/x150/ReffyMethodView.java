/*
 * Wraps one declared method of a class view and calls it reflectively. It keeps no receiver of its
 * own: each call reads the owner view's current instance, so attaching an instance to the owner
 * later changes the receiver. Results come back wrapped in Value, which pairs the return value
 * with this view.
 */
package me.x150;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

public class ReffyMethodView {
    private final ReffyClassView owner;
    private final Method         original;
    private final boolean        isStatic;

    ReffyMethodView(ReffyClassView owner, Method method) {
        this.owner = owner;
        this.original = method;
        this.isStatic = Modifier.isStatic(method.getModifiers());
    }

    public boolean isStatic() {
        return isStatic;
    }

    public ReffyClassView getOwner() {
        return owner;
    }

    public String getName() {
        return original.getName();
    }

    public Class<?> getReturnType() {
        return original.getReturnType();
    }

    public Class<?>[] getParameters() {
        return original.getParameterTypes();
    }

    private void throwMethodIsntStatic() {
        throw new ReffyException("Method isn't static but has been obtained as if it was. Use ReffyClass.from(Object) instead of ReffyClass.from(Class)");
    }

    public Value invoke(Object... params) {
        // Instance methods cannot run from a view without an instance; static methods run from
        // either kind of view.
        if (owner.isStaticView() && !isStatic) {
            throwMethodIsntStatic();
        }
        Object ret = Util.wrapException(String.format("Failed to invoke method %s.%s", owner.getName(), getName()), () -> {
            original.setAccessible(true);
            // Static methods get a null receiver; an exception thrown by the called method arrives
            // as an InvocationTargetException, which becomes the cause of the ReffyException.
            return original.invoke(isStatic() ? null : owner.ownerInstance, params);
        });
        // A void method yields a Value holding null.
        return new Value(ret, this);
    }

    @Override
    public String toString() {
        return Util.generateToString(getClass().getName(),
                Map.of(
                        "name", getName(),
                        "returnType", getReturnType().toString(),
                        "parameters", Util.arrayToString(getParameters())
                ));
    }

    public static class Value {
        private final Object         actualValue;
        private final ReffyMethodView owner;

        Value(Object o, ReffyMethodView owner) {
            this.actualValue = o;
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

        public ReffyMethodView getOwner() {
            return owner;
        }

        @SuppressWarnings("unchecked")
        public <T> T into() {
            // T is erased, so the cast checks nothing here; a mismatch appears where the caller
            // uses the result.
            return Util.wrapException("Cannot cast " + (actualValue == null ? "null" : actualValue.getClass().getSimpleName()) + " to T", () -> (T) get());
        }
    }

}
