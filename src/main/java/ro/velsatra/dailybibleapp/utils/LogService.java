/*
 * Logging facade whose four methods all have empty bodies, so calls through it produce no output.
 */
package ro.velsatra.dailybibleapp.utils;

public class LogService {

 public static void log(String text) {
 }

 public static void log(String text, String object) {
 }

 public static void log(String text, Object object) {
 }

 public static void error(Exception ex) {
 }
}
