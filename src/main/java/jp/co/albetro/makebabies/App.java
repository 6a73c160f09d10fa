/*
 * Adds nothing to the shared faceapp App class it extends.
 */
package jp.co.albetro.makebabies;

public class App extends  jp.co.albetro.faceapp.common.App {
}
