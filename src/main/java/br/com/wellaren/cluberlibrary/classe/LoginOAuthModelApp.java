/*
 * Carries a login request's data: Facebook and Google ids, login, password, fcmId, platform,
 * device version and model, and user name. It only stores these strings and returns them through
 * getters. Nothing is validated, combined or defaulted here, so an unset field reads as null.
 */
package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;

public class LoginOAuthModelApp implements Serializable  {
    public static String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.LoginOAuthModelApp";

    private String facebookID;
    private String googleID;
    private String login;
    private String senha;
    private String fcmId;
    private String plataforma;
    private String versaoDispositivo;
    private String modeloDispositivo;
    private String usuarioNome;

    public String getFacebookID() {
        return facebookID;
    }

    public String getGoogleID() {
        return googleID;
    }

    public String getLogin() {
        return login;
    }

    public String getSenha() {
        return senha;
    }

    public String getFcmId() {
        return fcmId;
    }

    public String getPlataforma() {
        return plataforma;
    }

    public String getVersaoDispositivo() {
        return versaoDispositivo;
    }

    public String getModeloDispositivo() {
        return modeloDispositivo;
    }

    public String getUsuarioNome() {
        return usuarioNome;
    }
}
