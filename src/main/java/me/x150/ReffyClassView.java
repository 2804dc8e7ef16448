/*
 * Wraps a class, optionally paired with one instance, and exposes its declared fields, methods and
 * nested classes as cached view objects. Fields and methods are built lazily on first request as
 * two lists each: the members reachable from this view, and every declared member. Without an
 * instance only static members count as reachable. Lookups by name search the full list, so a
 * member that exists but cannot be reached throws instead of returning null. Attaching an instance
 * later clears the field and method caches so both lists are rebuilt with it.
 */
package me.x150;

import java.util.Arrays;
import java.util.Map;

public class ReffyClassView {
    private final Class<?> sourceClass;
    /**
     * Package-visible so method views can read the current receiver when they are invoked; null
     * means the view is static.
     */
    Object ownerInstance;
    /**
     * Reachable fields only; null until getFields() runs, and reset by addInstance.
     */
    private ReffyFieldView[]  cachedFields;
    /**
     * Every declared field regardless of reach; always filled together with cachedFields, so a
     * null cachedFields is the only signal to rebuild both.
     */
    private ReffyFieldView[]  cachedAllFields;
    private ReffyMethodView[] cachedMethods;
    private ReffyMethodView[] cachedAllMethods;
    private ReffyClassView[]  cachedClasses;

    private ReffyClassView(Class<?> source) {
        this(source, null);
    }

    private ReffyClassView(Class<?> source, Object instance) {

        this.sourceClass = source;
        this.ownerInstance = instance;
    }

    public static ReffyClassView from(Class<?> source) {
        return new ReffyClassView(source);
    }

    public static ReffyClassView from(Object instance) {
        return new ReffyClassView(instance.getClass(), instance);
    }

    public void addInstance(Object instance) {
        // Requires an exact class match, so an instance of a subclass is rejected.
        if (!instance.getClass().equals(sourceClass)) {
            throw new ReffyException(String.format("Object of class %s can't be used as an instance for class %s", instance.getClass().getName(), getName()));
        }
        this.ownerInstance = instance;
        // The all-members caches are not cleared here, but they are recomputed together with these
        // on the next request.
        this.cachedFields = null;
        this.cachedMethods = null;
    }

    public String getName() {
        return this.sourceClass.getName();
    }

    public boolean isStaticView() {
        return ownerInstance == null;
    }

    public String getSimpleName() {
        return this.sourceClass.getSimpleName();
    }

    public String getPackageName() {
        return this.sourceClass.getPackageName();
    }

    private boolean canAccessField(ReffyFieldView f) {
        // A static view has no receiver, so only static members are reachable; a view with an
        // instance reaches every member.
        if (!isStaticView()) {
            return true;
        }
        return f.isStatic();
    }

    private boolean canAccessMethod(ReffyMethodView m) {
        if (!isStaticView()) {
            return true;
        }
        return m.isStatic();
    }

    private ReffyFieldView[] combineFields(Object inst, boolean ignoreInaccessible) {
        // Only members declared by this class itself are listed; inherited ones are not included.
        return Arrays.stream(this.sourceClass.getDeclaredFields())
                .map(field -> new ReffyFieldView(inst, field, this))
                .filter(fieldView -> {
                    if (!ignoreInaccessible) { return true; }
                    return canAccessField(fieldView);
                })
                .toArray(ReffyFieldView[]::new);
    }

    private ReffyMethodView[] combineMethods(boolean ignoreInaccessible) {
        return Arrays.stream(this.sourceClass.getDeclaredMethods())
                .map(method -> new ReffyMethodView(this, method))
                .filter(reffyMethodView -> {
                    if (!ignoreInaccessible) { return true; }
                    return canAccessMethod(reffyMethodView);
                })
                .toArray(ReffyMethodView[]::new);
    }

    private ReffyClassView[] combineInnerClasses() {
        // Nested classes become static views, even when this view holds an instance.
        return Arrays.stream(this.sourceClass.getDeclaredClasses())
                .map(ReffyClassView::from)
                .toArray(ReffyClassView[]::new);
    }

    public ReffyFieldView[] getFields() {
        if (cachedFields == null) {
            cachedFields = combineFields(ownerInstance, true);
            cachedAllFields = combineFields(ownerInstance, false);
        }
        return cachedFields;
    }

    public ReffyMethodView[] getMethods() {
        if (cachedMethods == null) {
            cachedMethods = combineMethods(true);
            cachedAllMethods = combineMethods(false);
        }
        return cachedMethods;
    }

    public ReffyClassView[] getInnerClasses() {
        if (cachedClasses == null) {
            cachedClasses = combineInnerClasses();
        }
        return cachedClasses;
    }

    public ReffyFieldView getField(String name) {
        getFields();
        // theoretically should never be null because getFields() sets cached*AllFields
        //noinspection ConstantConditions
        for (ReffyFieldView field : cachedAllFields) {

            // The name is matched against all fields first, so a known but unreachable field
            // throws rather than yielding null; an unknown name returns null.
            if (field.getName().equals(name)) {
                //noinspection ConstantConditions
                if (Arrays.stream(cachedFields).noneMatch(reffyFieldView -> reffyFieldView.getName().equals(name))) {
                    throw new ReffyException(String.format("Field %s.%s is inaccessible since the view providing it is static", getName(), name));
                }
                return field;
            }
        }
        return null;
    }

    public ReffyMethodView getMethod(String name, Class<?>... params) {
        getMethods();
        // theoretically should never be null because getMethods() sets cached*AllMethods
        //noinspection ConstantConditions
        for (ReffyMethodView method : cachedAllMethods) {

            // Parameter types must match exactly and in order, e.g. a method taking int is not
            // found with Integer.class.
            if (method.getName()
                    .equals(name) && Arrays.equals(method.getParameters(), params)) {
                //noinspection ConstantConditions
                if (Arrays.stream(cachedMethods)
                        .noneMatch(reffyMethodView -> reffyMethodView.getName()
                                .equals(name) && Arrays.equals(reffyMethodView.getParameters(), params))) {
                    throw new ReffyException(String.format("Method %s.%s is inaccessible since the view providing it is static", getName(), name));
                }
                return method;
            }
        }
        return null;
    }

    public ReffyClassView getInnerClass(String name) {
        // Matches the simple name, e.g. "Inner" for a class Outer$Inner; the first match wins.
        for (ReffyClassView clazz : getInnerClasses()) {
            if (clazz.getSimpleName()
                    .equals(name)) {
                return clazz;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        getMethods(); // to make sure the methods are set
        getFields();
        getInnerClasses();
        // Map.of gives no fixed iteration order, so the order of keys in the output can vary.
        return Util.generateToString(getClass().getName(),
                Map.of(
                        "name", getName(),
                        "owner", ownerInstance == null ? "<static>" : ownerInstance.toString(),
                        "fields", Util.arrayToString(cachedFields),
                        "methods", Util.arrayToString(cachedMethods),
                        "classes", Util.arrayToString(cachedClasses)
                ));
    }
}
