/*
 * One callback, registerSucces, taking no arguments and returning nothing.
 */
package com.evrivo.almawrid.arabic_english;

public interface IRegisterSucces {
    public void registerSucces();
}
