/*
 * Abstract base whose only contract is returning an account's long id.
 */
package main.java.bedrock.models;

abstract public class BaseAccount {
    abstract public long getId();
}
