/*
 * Describes the latest published app build; needUpdate is true only when that build is marked
 * required and its number exceeds the running VERSION_CODE.
 */
package br.com.wellaren.cluberlibrary.classe;

import br.com.wellaren.cluberlibrary.ClUber;

public class AppVersion {
    private long build;
    private boolean required;
    private String storeAppUrl;

    public long getBuild() {
        return build;
    }

    public boolean isRequired() {
        return required;
    }

    public String getStoreAppUrl() {
        return storeAppUrl;
    }

    public boolean needUpdate() {
        return required && build > ClUber.AppBuild.VERSION_CODE;
    }
}
