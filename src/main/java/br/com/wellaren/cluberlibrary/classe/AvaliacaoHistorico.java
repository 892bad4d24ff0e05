package br.com.wellaren.cluberlibrary.classe;

import java.util.List;

/**
 * The client's rating summary (GET Avaliacao/Historico): the count per score and the ratings that
 * came with a comment.
 */
public class AvaliacaoHistorico {

    private Notas QtdNotas;
    private List<Avaliacao> lstComentarioNota;

    public Notas getQtdNotas() {
        return QtdNotas;
    }

    public List<Avaliacao> getLstComentarioNota() {
        return lstComentarioNota;
    }

    public static class Notas {
        private double NotaMedia;
        private int QtdNota1;
        private int QtdNota2;
        private int QtdNota3;
        private int QtdNota4;
        private int QtdNota5;

        public double getNotaMedia() {
            return NotaMedia;
        }

        public int getQtdNota1() {
            return QtdNota1;
        }

        public int getQtdNota2() {
            return QtdNota2;
        }

        public int getQtdNota3() {
            return QtdNota3;
        }

        public int getQtdNota4() {
            return QtdNota4;
        }

        public int getQtdNota5() {
            return QtdNota5;
        }

        /**
         * The number of ratings, the sum of the five counts; the bars use it as their maximum.
         */
        public int getQtdTotal() {
            return QtdNota1 + QtdNota2 + QtdNota3 + QtdNota4 + QtdNota5;
        }
    }
}
