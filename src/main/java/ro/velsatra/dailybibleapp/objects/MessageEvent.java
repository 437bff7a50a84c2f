/*
 * Declares an empty class that carries no fields or behaviour.
 */
package ro.velsatra.dailybibleapp.objects;

public class MessageEvent {
}
