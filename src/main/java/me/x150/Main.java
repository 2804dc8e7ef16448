/*
 * Prints a fixed greeting to standard output, then returns.
 */
package me.x150;

public class Main {
    public static void main(String[] args) {
        System.out.println("Hello world!");

    }
}
