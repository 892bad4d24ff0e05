/*
 * Holds a client account and drives the session around it. login copies selected fields into the
 * app SharedPreferences and then opens one of three screens, depending on phone and email
 * validation. loginOuContinuarCadastro first sends the client to the photo step when the photo is
 * missing and a stored setting requires it. The logout methods remove those keys plus location and
 * active-request keys. isSessaoValida compares a stored FCM_ID with this client's fcmID.
 */
package br.com.wellaren.cluberlibrary.classe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import br.com.wellaren.cluberlibrary.ClUber;
import br.com.wellaren.cluberlibrary.ui.CadastroFotoActivity;
import br.com.wellaren.cluberlibrary.ui.LoginActivity;
import br.com.wellaren.cluberlibrary.ui.NavigationActivity;
import br.com.wellaren.cluberlibrary.ui.ValidarActivity;
import br.com.wellaren.cluberlibrary.ui.ValidarEmailActivity;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import java.io.Serializable;

@SuppressWarnings("unused")
public class Cliente implements Serializable {
    public static String EXTRA_KEY = Cliente.class.getCanonicalName();

    private long ClienteID;
    private String ClienteNome;
    private String Celular;
    private String Email;
    private String Senha;
    private String Foto;
    private String fcmID;
    private String Plataforma;
    /**
     * Boxed, so it can be null, unlike the other numeric IDs.
     */
    private Long GeneroUsuarioID;
    private long StatusClienteID;
    private String CPFouCNPJ;
    private long Ativo;
    /**
     * The field shares its name with the Endereco class; in expressions such as those in
     * isEnderecoCompleto, the simple name refers to this field.
     */
    private Endereco Endereco;
    private long FiltroFeminino;
    private boolean TelefoneValido;
    private boolean PreCliente;
    private double NotaMedia;
    private double Saldo;
    private long CidadeID;
    private boolean ClienteVerificado;
    private boolean EmailValido;

    public long getClienteID() {
        return ClienteID;
    }

    public String getClienteNome() {
        return ClienteNome;
    }

    public String getCelular() {
        return Celular;
    }

    public String getEmail() {
        return Email;
    }

    public String getSenha() {
        return Senha;
    }

    public String getFoto() {
        return Foto;
    }

    public String getFcmID() {
        return fcmID;
    }

    public String getPlataforma() {
        return Plataforma;
    }

    public Long getGeneroUsuarioID() {
        return GeneroUsuarioID;
    }

    public long getStatusClienteID() {
        return StatusClienteID;
    }

    public String getCPFouCNPJ() {
        return CPFouCNPJ;
    }

    public long getAtivo() {
        return Ativo;
    }

    public br.com.wellaren.cluberlibrary.classe.Endereco getEndereco() {
        return Endereco;
    }

    public long getFiltroFeminino() {
        return FiltroFeminino;
    }

    public boolean isTelefoneValido() {
        return TelefoneValido;
    }

    public boolean isPreCliente() {
        return PreCliente;
    }

    public double getNotaMedia() {
        return NotaMedia;
    }

    public double getSaldo() {
        return Saldo;
    }

    public long getCidadeID() {
        return CidadeID;
    }

    public boolean isClienteVerificado() {
        return ClienteVerificado;
    }

    public boolean isEmailValido() {
        return EmailValido;
    }

    @Override
    public String toString() {
        return "Cliente{" +
                "ClienteID=" + ClienteID +
                ", ClienteNome='" + ClienteNome + '\'' +
                ", Celular='" + Celular + '\'' +
                ", Email='" + Email + '\'' +
                ", Senha='" + Senha + '\'' +
                ", Foto='" + Foto + '\'' +
                ", fcmID='" + fcmID + '\'' +
                ", Plataforma='" + Plataforma + '\'' +
                ", GeneroUsuarioID=" + GeneroUsuarioID +
                ", StatusClienteID=" + StatusClienteID +
                ", CPFouCNPJ='" + CPFouCNPJ + '\'' +
                ", Ativo=" + Ativo +
                ", Endereco=" + Endereco +
                '}';
    }

    public boolean isSessaoValida(Context context) {
        SharedPreferences pref = SharedPreferencesUtil.getAppSharedPreferences(context);
        final String FCM_ID = pref.getString("FCM_ID", "");
        // An empty stored FCM_ID counts as valid. Otherwise the two IDs must match, so stored
        // "abc" with a null fcmID makes the session invalid.
        return FCM_ID.isEmpty() || FCM_ID.equals(getFcmID());
    }

    public boolean isEnderecoCompleto() {
        // The boxed ID is null-checked before the comparison, since unboxing a null Long would
        // throw. Every text part must be non-empty and every ID positive.
        return Endereco != null && Endereco.getEnderecoID() != null
                && Endereco.getEnderecoID() > 0 && !TextUtils.isEmpty(Endereco.getLogradouro())
                && !TextUtils.isEmpty(Endereco.getNumero()) && !TextUtils.isEmpty(Endereco.getBairro())
                && !TextUtils.isEmpty(Endereco.getCEP()) && Endereco.getCidadeID() > 0
                && Endereco.getEstadoID() > 0;
    }

    public void loginOuContinuarCadastro(Activity activity) {
        SharedPreferences pref = SharedPreferencesUtil.getAppSharedPreferences(activity);
        // When the preference was never stored, ClUber.Defaults.FOTO_CLIENTE_OBRIGATORIO decides
        // whether the photo is mandatory.
        if (TextUtils.isEmpty(getFoto()) && pref.getBoolean("FOTO_CLIENTE_OBRIGATORIO",
                ClUber.Defaults.FOTO_CLIENTE_OBRIGATORIO)) continuarCadastro(activity);
        else login(activity);
    }

    private void continuarCadastro(Activity activity) {
        Intent intent = new Intent(activity, CadastroFotoActivity.class);
        // NEW_TASK with CLEAR_TASK drops the current back stack, so Back cannot return to the
        // screens that led here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Passes this client as a Serializable extra; serialization also walks into Endereco, so
        // that class must be serializable too.
        intent.putExtra(Cliente.EXTRA_KEY, this);
        activity.startActivity(intent);
    }

    public void login(Activity activity) {
        SharedPreferences pref = SharedPreferencesUtil.getAppSharedPreferences(activity);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("USUARIO_ID", getClienteID());
        editor.putString("NOME", getClienteNome());
        editor.putString("EMAIL", getEmail());
        editor.putString("TELEFONE", getCelular());
        editor.putString("FOTO", getFoto());
        editor.putBoolean("TELEFONE_VALIDO", isTelefoneValido());
        // SharedPreferences has no double type, so the rating and balance are narrowed to float
        // and can lose precision.
        editor.putFloat("NOTA_MEDIA", (float) getNotaMedia());
        editor.putFloat("SALDO", (float) getSaldo());
        editor.putLong("CIDADE_ID", getCidadeID());
        editor.putBoolean("CLIENTE_VERIFICADO", isClienteVerificado());
        editor.putBoolean("EMAIL_VALIDO", isEmailValido());
        // commit writes synchronously before the next screen starts; its boolean result is
        // ignored.
        editor.commit();
        // Inicia activity
        Intent intent = new Intent(activity, !isTelefoneValido() ? ValidarActivity.class :
                (!isEmailValido() ? ValidarEmailActivity.class : NavigationActivity.class));
        // The target above checks the phone first: an unvalidated phone opens ValidarActivity even
        // when the email is also unvalidated, and only when both are valid does NavigationActivity
        // open.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    public static void logout(Activity activity, String message) {
        // Clears the stored session through the application context before the login screen is
        // started.
        logout(activity.getApplicationContext());
        // Inicia activity
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("EXTRA_MESSAGE", message);
        activity.startActivity(intent);
    }

    /**
     * Besides the keys login writes, also removes LATITUDE, LONGITUDE and ATIVO_SOLICITACAO_ID;
     * FCM_ID and FOTO_CLIENTE_OBRIGATORIO are left in place.
     */
    public static void logout(Context context) {
        SharedPreferences pref = SharedPreferencesUtil.getAppSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("USUARIO_ID");
        editor.remove("NOME");
        editor.remove("EMAIL");
        editor.remove("TELEFONE");
        editor.remove("FOTO");
        editor.remove("TELEFONE_VALIDO");
        editor.remove("NOTA_MEDIA");
        editor.remove("SALDO");
        editor.remove("CIDADE_ID");
        editor.remove("CLIENTE_VERIFICADO");
        editor.remove("EMAIL_VALIDO");
        editor.remove("LATITUDE");
        editor.remove("LONGITUDE");
        editor.remove("ATIVO_SOLICITACAO_ID");
        editor.commit();
    }
}
