// Stand-in for Firebase Realtime Database (not the real SDK): an anonymous subclass carries the
// generic type that DataSnapshot.getValue(GenericTypeIndicator) converts to.
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
