/*
 * Lets the user report an occurrence against a client request received in the launching intent. On
 * creation it fetches the list of reasons and fills the reason picker. It hides reason 1, the
 * object-return reason, unless two app settings allow it and the request ended less than five days
 * ago. Choosing a reason shows either the object field or the photo area. Sending validates the
 * form, then either hands reason 1 off to DevolucaoInsActivity or posts the occurrence with an
 * optional cropped photo. The progress dialog and the encoded photo are shared between the
 * callbacks.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Motivo;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.Constantes;
import br.com.wellaren.cluberlibrary.util.FotoUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.PermissionUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.view.ClickToSelectEditText;

import com.android.volley.Request;
import com.canhub.cropper.CropImage;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class OcorrenciaActivity extends BaseActivity
{
	private static final String TAG = "OcorrenciaActivity";
	
	
	private Activity                     activity;
	/**
	 * The request this occurrence refers to, read from the intent in onCreate. Its request id is
	 * sent, and its end time drives the five-day window.
	 */
	private SolicitacaoCliente           objSolicitacaoCliente;
	private EditText                     editObs;
	private EditText                     editObjeto;
	private Button                       btnEnviar;
	private ImageView                    imgFoto;
	private ViewGroup                    layoutFoto;
	private TextInputLayout              textInputMotivo;
	private TextInputLayout              textInputObjeto;
	private ClickToSelectEditText<Motivo> editMotivo;
	private ProgressDialog               progressDialog;
	private SharedPreferences            sharedPreferences;
	
	/**
	 * Base64 text of the last cropped photo, sent as "Arquivo" only when non-empty. It is cleared
	 * when reason 1 hides the photo area, so a photo picked earlier is not sent with a return.
	 */
	private String encoded;
	
	/**
	 * Switches the form between the object-return layout and the photo layout each time a reason
	 * is picked.
	 */
	private ClickToSelectEditText.OnItemSelectedListener motivoItemSelectedListener = new ClickToSelectEditText.OnItemSelectedListener<Motivo>()
	{
		@Override
		public void onItemSelectedListener(Motivo item, int selectedIndex)
		{
			// Motivo 1 = devolucao de objeto
			if (item != null && item.getMotivoID() == 1L)
			{
				textInputObjeto.setVisibility(View.VISIBLE);
				layoutFoto.setVisibility(View.GONE);
				encoded = null;
			}
			else
			{
				textInputObjeto.setVisibility(View.GONE);
				// Clearing the object text keeps a value typed for reason 1 from lingering after
				// another reason is chosen.
				editObjeto.setText(null);
				layoutFoto.setVisibility(View.VISIBLE);
			}
		}
	};
	
	private View.OnClickListener imgPerfilClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Opens the cropper only if the permission check passes; otherwise selectImagem runs
			// from onRequestPermissionsResult once the permission is granted.
			if (PermissionUtil.validateImageCropper(activity))
			{
				selectImagem();
			}
		}
	};
	
	private View.OnClickListener btnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// validar guarantees a non-null reason id, which makes the unboxing comparison against
			// 1L below safe to run.
			if (!validar()) return;
			
			Long motivoId = editMotivo.getSelectedItem() == null ? null : editMotivo.getSelectedItem().getId();
			String objeto = editObjeto.getText().toString();
			String observacao = editObs.getText().toString();
			
			if (motivoId == 1L)
			{
				Intent intent = new Intent(activity, DevolucaoInsActivity.class);
				intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
				intent.putExtra("DevolucaoObjeto", objeto);
				intent.putExtra("Observacao", observacao);
				// Reason 1 is not posted from here; DevolucaoInsActivity takes over, and a
				// RESULT_OK for request code 1000 closes this screen in onActivityResult.
				startActivityForResult(intent, 1000);
				return;
			}
			
			// Non-cancelable, so the user cannot leave while the post is in flight; it is
			// dismissed by either callback or by onPause_onDestroy.
			progressDialog = ProgressDialog.show(activity,
					"",
					getString(R.string.msg_ocorrencia_enviar_processando),
					true, false);
			
			String url = getString(R.string.server_url_webservices) + "Ocorrencia/CriarOcorrencia";
			
			HashMap<String, String> map = new HashMap<>();
			map.put("SolicitacaoID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()));
			map.put("MotivoID", String.valueOf(motivoId));
			map.put("Observacao", observacao);
			
			if (!TextUtils.isEmpty(encoded))
			{
				map.put("Arquivo", encoded);
				// Only the extension is sent as the file name; the photo body travels as the
				// Base64 text in "Arquivo".
				map.put("NomeArquivo", ".jpg");
			}
			
			// The "OCORRENCIA_INSERIR" tag lets onPause_onDestroy cancel this post.
			VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, map, ocorrenciaVolleyCallback, "OCORRENCIA_INSERIR");
		}
	};
	
	/**
	 * Handles the reply to the occurrence post. On success it shows a non-cancelable confirmation
	 * whose OK button closes the screen. On error it shows a toast and leaves the form filled so
	 * the user can resend.
	 */
	private VolleyCallback ocorrenciaVolleyCallback = new VolleyCallback()
	{
		@Override
		public void onSuccess(JSONObject result) throws JSONException
		{
			LogUtil.d(TAG, "ocorrenciaVolleyCallback: onSuccess: " + result.toString());
			
			if (progressDialog != null) progressDialog.dismiss();
			
			new AlertDialog.Builder(activity)
					.setMessage(R.string.msg_ocorrencia_enviar_ok)
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							finish();
						}
					}).show();
		}
		
		@Override
		public void onError(ErrorMessage errorMessage)
		{
			LogUtil.d(TAG, "ocorrenciaVolleyCallback: onError: " + errorMessage);
			
			if (progressDialog != null) progressDialog.dismiss();
			
			String msg = errorMessage.getMessage();
			
			// An empty server message falls back to a generic send-error text.
			msg = msg.isEmpty() ? getString(R.string.msg_ocorrencia_enviar_erro_default) : msg;
			
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
		}
	};
	
	/**
	 * Handles the reason list. It parses the "Motivos" array with Gson, drops reason 1 when return
	 * is not allowed, and hands the list to the picker. On error it swaps the form for an error
	 * view whose retry runs the whole load again.
	 */
	private VolleyCallback motivosVolleyCallback = new VolleyCallback()
	{
		@Override
		public void onSuccess(JSONObject result) throws JSONException
		{
			LogUtil.d(TAG, "motivosVolleyCallback: onSuccess: " + result.toString());
			
			if (progressDialog != null) progressDialog.dismiss();
			
			JSONArray jsonArray = result.getJSONArray("Motivos");
			Type listType = new TypeToken<ArrayList<Motivo>>() {}.getType();
			List<Motivo> motivos = new Gson().fromJson(jsonArray.toString(), listType);
			
			if (motivos != null && motivos.size() > 0)
			{
				// Reason 1 is removed by default and kept only when both settings are on and the
				// request has an end time within the window.
				boolean removerDevolucao = true;
				
				boolean liberaMobilidade = sharedPreferences.getBoolean("LIBERA_UTILIZA_MOBILIDADE", false);
				boolean utilizaItensPerdidos = sharedPreferences.getBoolean("UTILIZA_ITENS_PERDIDOS", false);
				
				// Devolucao de objeto so fica disponivel ate 5 dias apos o fim da solicitacao
				if (liberaMobilidade && utilizaItensPerdidos && objSolicitacaoCliente.getObjSolicitacao().getDataHoraFim() != null)
				{
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(objSolicitacaoCliente.getObjSolicitacao().getDataHoraFim());
					calendar.add(Calendar.DAY_OF_MONTH, 5);
					// Example: the request ended on the 10th at 14:00, so the limit is the 15th at
					// 14:00. On the 14th the current time is before the limit, so the reason is
					// kept. From the 15th at 14:00 onward it is removed.
					removerDevolucao = !new Date().before(calendar.getTime());
				}
				
				if (removerDevolucao)
				{
					for (Motivo motivo : motivos)
					{
						if (motivo.getId() == 1L)
						{
							// The break right after the removal stops the for-each from advancing
							// over a list it just changed, which would throw
							// ConcurrentModificationException.
							motivos.remove(motivo);
							break;
						}
					}
				}
			}
			
			// Runs even when Gson returns null or an empty list, so the picker is always reset to
			// what the server sent.
			editMotivo.setItems(motivos);
		}
		
		@Override
		public void onError(ErrorMessage errorMessage)
		{
			LogUtil.d(TAG, "motivosVolleyCallback: onError: " + errorMessage);
			
			if (progressDialog != null) progressDialog.dismiss();
			
			String msg = errorMessage.getMessage();
			
			msg = msg.isEmpty() ? getString(R.string.msg_ocorrencia_load_itens_erro_default) : msg;
			
			// The error view replaces the data view registered in onCreate; retry calls
			// carregarDados, which hides the error view again.
			showErrorView(msg, new ErrorView.RetryListener()
			{
				@Override
				public void onRetry()
				{
					carregarDados();
				}
			});
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_ocorrencia);
		
		setDisplayHomeAsUpEnabled(true, true);
		// Registers the error and data views so showErrorView and hideErrorView can swap between
		// them.
		setupErrorView(R.id.error_view, R.id.view_data);
		
		activity = this;
		
		sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
		objSolicitacaoCliente = (SolicitacaoCliente) getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
		
		imgFoto = findViewById(R.id.ocorrencia_img_foto);
		textInputMotivo = findViewById(R.id.ocorrencia_textInput_motivo);
		textInputObjeto = findViewById(R.id.ocorrencia_textInput_objeto);
		editObs = findViewById(R.id.ocorrencia_edit_observacao);
		editObjeto = findViewById(R.id.ocorrencia_edit_objeto);
		editMotivo = findViewById(R.id.ocorrencia_edit_motivo);
		btnEnviar = findViewById(R.id.ocorrencia_btn);
		layoutFoto = findViewById(R.id.ocorrencia_layout_foto);
		
		editMotivo.setOnItemSelectedListener(motivoItemSelectedListener);
		
		imgFoto.setOnClickListener(imgPerfilClickListener);
		
		btnEnviar.setOnClickListener(btnClickListener);
		
		// Reasons are loaded last, after every view and listener is bound, so
		// motivosVolleyCallback can fill editMotivo.
		carregarDados();
	}
	
	/**
	 * Checks that a reason is chosen and that reason 1 has an object description. Errors show on
	 * the matching input layout, and true is returned only if both checks pass.
	 */
	private boolean validar()
	{
		boolean valido = true;
		
		// Clears old errors first, so a field corrected since the last attempt no longer shows its
		// error.
		limparErros();
		
		Long motivo = editMotivo.getSelectedItem() == null ? null : editMotivo.getSelectedItem().getId();
		String objeto = editObjeto.getText().toString();
		
		if (motivo == null)
		{
			valido = false;
			textInputMotivo.setError(getString(R.string.msg_ocorrencia_motivo_vazio));
		}
		else if (motivo == 1L && objeto.isEmpty())
		{
			valido = false;
			textInputObjeto.setError(getString(R.string.msg_devolucao_ins_objeto_vazio));
		}
		
		return valido;
	}
	
	private void limparErros()
	{
		textInputMotivo.setError(null);
		textInputMotivo.setErrorEnabled(false);
		
		textInputObjeto.setError(null);
		textInputObjeto.setErrorEnabled(false);
	}
	
	/**
	 * Shows a cancelable loading dialog and requests the reasons. Canceling the dialog closes the
	 * screen, because the form cannot be used without reasons.
	 */
	private void carregarDados()
	{
		hideErrorView();
		
		progressDialog = ProgressDialog.show(activity,
				"",
				getString(R.string.msg_ocorrencia_load_itens),
				true, true, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						finish();
					}
				});
		
		listarMotivos();
	}
	
	private void listarMotivos()
	{
		// tipo=1 selects the reason group this screen asks for; the map stays empty because a GET
		// sends its parameters in the URL.
		String url = getString(R.string.server_url_webservices) + "Motivo/GetMotivos?tipo=1";
		HashMap<String, String> map = new HashMap<>();
		
		VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, map, motivosVolleyCallback, "MOTIVO_LISTAR");
	}
	
	private void selectImagem()
	{
		// Starts the cropper on this activity; the cropped result comes back through
		// onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
		CropImage.activity()
		         .setInitialCropWindowPaddingRatio(0)//Janela de corte inicial sem margem
		         .setRequestedSize(Constantes.IMAGE_MAX_WIDTH, Constantes.IMAGE_MAX_HEIGHT)//Seta Tamanho Desejado
		         .start(activity);
	}
	
	/**
	 * Cancels the requests under both tags used here and dismisses any open progress dialog, so
	 * none stays on screen.
	 */
	@Override
	protected void onPause_onDestroy()
	{
		VolleyController.getInstance(getApplicationContext()).cancelRequest("MOTIVO_LISTAR", "OCORRENCIA_INSERIR");
		if (progressDialog != null) progressDialog.dismiss();
	}
	
	/**
	 * Handles two results: the cropper, which sets the preview and encoded on success or shows a
	 * toast on a crop error, and DevolucaoInsActivity under request code 1000, whose RESULT_OK
	 * closes this screen. A canceled crop changes nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
		{
			CropImage.ActivityResult result = CropImage.getActivityResult(data);
			if (resultCode == RESULT_OK)
			{
				imgFoto.setImageURI(result.getUri());
				encoded = FotoUtil.getBase64StringFromUriFile(activity, result.getUri());
			}
			else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
			{
				LogUtil.e(TAG, "Cropping failed: " + result.getError());
				Toast.makeText(activity, R.string.msg_cadastro_upd_erro_selecionar_foto, Toast.LENGTH_LONG).show();
			}
		}
		else if (requestCode == 1000 && resultCode == RESULT_OK)
		{
			finish();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		switch (requestCode)
		{
			case PermissionUtil.REQUEST_CODE:
				
				// Resumes the photo pick only when the permissions asked by PermissionUtil were
				// granted; otherwise a toast asks the user to allow them.
				if (PermissionUtil.checkRequestPermissionsResult(permissions, grantResults))
				{
					selectImagem();
				}
				else
				{
					Toast.makeText(getApplicationContext(), getString(R.string.msg_permissao_cadastro_foto_aceitar), Toast.LENGTH_LONG).show();
				}
				break;
		}
	}
}
