/*
 * Exercises ReffyClassView and its field and method views against a small fixture hierarchy. A
 * view built from a Class is static and exposes only static members until an object of exactly
 * that class is bound. A view built from an object exposes every member its class declares, but
 * none inherited from Base. The tests cover lookups that find, miss with null, or refuse with
 * ReffyException, as well as field reads and writes, invocation results, wrapped exceptions and
 * the toString layout.
 */
package me.x150;

import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class ReffyClassViewTest {
    /**
     * Base supplies one field and one method so the instance test can show that inherited members
     * are left out.
     */
    static class Base {
        int inherited;

        void baseMethod() {
        }
    }

    /**
     * Mixes static and instance members, a field left null, a void method and a throwing method,
     * so each lookup and invocation path has a target; Inner is its single nested class.
     */
    static class Sample extends Base {
        static final String CONSTANT = "c";
        static int counter = 3;
        private String name = "a";
        private String empty;

        static int twice(int x) {
            return x * 2;
        }

        String greet(String who) {
            return name + " " + who;
        }

        void nothing() {
        }

        void fail() {
            throw new IllegalStateException("boom");
        }

        static class Inner {
        }
    }

    /**
     * A subtype of Sample, used to show that binding demands the exact class.
     */
    static class Child extends Sample {
    }

    /**
     * Compared as sets so no test depends on the order in which members are listed.
     */
    private static Set<String> names(ReffyFieldView[] fields) {
        return Arrays.stream(fields).map(ReffyFieldView::getName).collect(Collectors.toSet());
    }

    private static Set<String> names(ReffyMethodView[] methods) {
        return Arrays.stream(methods).map(ReffyMethodView::getName).collect(Collectors.toSet());
    }

    @Test
    void staticViewListsAndUsesStaticMembersOnly() {
        ReffyClassView view = ReffyClassView.from(Sample.class);
        assertTrue(view.isStaticView());
        assertEquals(Set.of("CONSTANT", "counter"), names(view.getFields()));
        assertEquals(Set.of("twice"), names(view.getMethods()));
        // counter starts at 3; the outer get yields the field's value wrapper and the inner get
        // reads it.
        assertEquals(3, view.getField("counter").get().get());
        assertEquals(8, (int) view.getMethod("twice", int.class).invoke(4).into());
    }

    @Test
    void instanceViewListsAllDeclaredMembersButNoInherited() {
        ReffyClassView view = ReffyClassView.from(new Sample());
        assertFalse(view.isStaticView());
        assertEquals(Set.of("CONSTANT", "counter", "name", "empty"), names(view.getFields()));
        assertEquals(Set.of("twice", "greet", "nothing", "fail"), names(view.getMethods()));
    }

    @Test
    void addInstanceBindsOnlyAnObjectOfTheExactClass() {
        ReffyClassView view = ReffyClassView.from(Sample.class);
        view.addInstance(new Sample());
        assertFalse(view.isStaticView());
        assertEquals("a", view.getField("name").get().get());
        assertEquals("a b", view.getMethod("greet", String.class).invoke("b").get());

        // Both are refused: a String is unrelated to Sample, and a Child is only a subclass.
        assertThrows(ReffyException.class, () -> view.addInstance("other"));
        assertThrows(ReffyException.class, () -> view.addInstance(new Child()));
    }

    @Test
    void getFieldFindsMissesOrRefuses() {
        assertEquals("counter", ReffyClassView.from(Sample.class).getField("counter").getName());
        assertNull(ReffyClassView.from(new Sample()).getField("missing"));
        // name exists but is an instance field, so a static view throws instead of returning null
        // as it does for a missing name.
        ReffyException e = assertThrows(ReffyException.class, () -> ReffyClassView.from(Sample.class).getField("name"));
        assertTrue(e.getMessage().startsWith("Field "), e.getMessage());
    }

    @Test
    void fieldReadAndWrite() {
        ReffyClassView view = ReffyClassView.from(new Sample());
        ReffyFieldView name = view.getField("name");
        assertEquals("a", name.get().get());
        assertEquals("a", name.get().<String>into());
        name.set("z");
        assertEquals("z", name.get().into());
        assertNull(view.getField("empty").get().into());

        // CONSTANT is static final, so the write fails and the reflective IllegalAccessException
        // is kept as the cause.
        ReffyException e = assertThrows(ReffyException.class, () -> view.getField("CONSTANT").set("x"));
        assertInstanceOf(IllegalAccessException.class, e.getCause());
    }

    @Test
    void getMethodMatchesExactParameterTypes() {
        ReffyClassView view = ReffyClassView.from(Sample.class);
        assertNotNull(view.getMethod("twice", int.class));
        // Parameter types must match exactly, so the boxed Integer does not find twice(int).
        assertNull(view.getMethod("twice", Integer.class));
        assertNull(view.getMethod("missing"));
        ReffyException e = assertThrows(ReffyException.class, () -> view.getMethod("nothing"));
        assertTrue(e.getMessage().startsWith("Method "), e.getMessage());
    }

    @Test
    void invokeReturnsWrapsAndFollowsTheOwnersInstance() {
        Sample first = new Sample();
        ReffyClassView view = ReffyClassView.from(first);
        // A void method gives a value whose get and into both return null.
        ReffyMethodView.Value none = view.getMethod("nothing").invoke();
        assertNull(none.get());
        assertNull(none.into());

        ReffyException e = assertThrows(ReffyException.class, () -> view.getMethod("fail").invoke());
        // The IllegalStateException thrown by fail arrives wrapped in InvocationTargetException,
        // which becomes the cause.
        assertInstanceOf(InvocationTargetException.class, e.getCause());

        ReffyMethodView greet = view.getMethod("greet", String.class);
        assertEquals("a b", greet.invoke("b").into());
        Sample second = new Sample();
        // The greet view obtained earlier uses whatever object its owning view holds at call time,
        // so after second (with name set to x) is bound, the same call gives "x b".
        ReffyClassView.from(second).getField("name").set("x");
        view.addInstance(second);
        assertEquals("x b", greet.invoke("b").into());
    }

    @Test
    void innerClassesAreStaticViews() {
        ReffyClassView view = ReffyClassView.from(new Sample());
        ReffyClassView[] inner = view.getInnerClasses();
        // Sample declares only Inner, and a nested view is static even when the outer view holds
        // an object.
        assertEquals(1, inner.length);
        assertTrue(inner[0].isStaticView());
        ReffyClassView found = view.getInnerClass("Inner");
        assertEquals(Sample.Inner.class.getName(), found.getName());
        assertTrue(found.isStaticView());
        assertNull(view.getInnerClass("Missing"));
    }

    @Test
    void toStringShowsTheViewAndItsMembers() {
        String s = ReffyClassView.from(Sample.class).toString();
        assertTrue(s.startsWith("me.x150.ReffyClassView{ "), s);
        // Checking fragments instead of the whole string keeps the test independent of member
        // order in the output.
        for (String part : new String[] {
                "name: " + Sample.class.getName(), "owner: <static>", "classes: [ me.x150.ReffyClassView{ ",
                "me.x150.ReffyFieldView{ ", "isStatic: true", "name: counter",
                "me.x150.ReffyMethodView{ ", "name: twice", "returnType: int", "parameters: [ int ]"}) {
            assertTrue(s.contains(part), part + " in " + s);
        }
    }
}
