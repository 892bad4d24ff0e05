/*
 * Pairs an int id with a text, where the id marks the kind of row: createButtonNew builds an "add"
 * entry that isButtonAdd recognises, and createSection builds a section entry. Ids 11 and 12 are
 * further kinds kept alongside these.
 */
package br.com.wellaren.cluberlibrary.generic;

public class GenericObject {

    public static class GenericObjectID {

        public static int NEW = 1;
        public static int SECTION = 2;

        public static int NEW_CARTAO_CREDITO = 11;
        public static int NEW_CARTAO_DEBITO = 12;
    }

    private int id;
    private String text;

    public GenericObject(int id, String text) {

        this.id = id;
        this.text = text;
    }

    public int getId() {

        return id;
    }

    public String getText() {

        return text;
    }



    public static GenericObject createButtonNew(String text) {

        return new GenericObject(GenericObjectID.NEW,text);
    }

    public boolean isButtonAdd() {

        // Only id NEW (1) counts, so entries with NEW_CARTAO_CREDITO (11) or NEW_CARTAO_DEBITO
        // (12) return false.
        return this.id == GenericObjectID.NEW;
    }



    public static GenericObject createSection(String text) {

        return new GenericObject(GenericObjectID.SECTION,text);
    }
}
