/*
 * Shows the confirmation of a placed delivery request built from the SolicitacaoClienteEntrega
 * extra: request id, origin, total, service name, the optional scheduling and payment-analysis
 * notes, and the destinations in a vertical list. onCreate binds the views and the list's layout
 * manager, then carregarDados fills everything in; the single button only closes the screen.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.EntregaDestinoDetalheAdapter;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoClienteEntrega;

public class EntregaOkActivity extends BaseActivity {
    private static String TAG = EntregaOkActivity.class.getSimpleName();

    private Activity activity;

    private TextView textSolicitacaoId, textOrigemEndereco, textValor, textTipoServico, textMsg, textMsgPagamento;
    private RecyclerView recyclerView;
    private Button btnNovoPedido;

    private SolicitacaoClienteEntrega objSolicitacaoCliente;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrega_ok);
        setDisplayHomeAsUpEnabled(true, true);

        activity = this;

        // Expected in the intent: carregarDados dereferences it without a null check.
        objSolicitacaoCliente = (SolicitacaoClienteEntrega) getIntent().getSerializableExtra(SolicitacaoClienteEntrega.EXTRA_KEY);

        textSolicitacaoId = findViewById(R.id.entrega_ok_text_solicitacao_id);
        textOrigemEndereco = findViewById(R.id.entrega_ok_text_origem);
        textValor = findViewById(R.id.entrega_ok_text_valor);
        textTipoServico = findViewById(R.id.entrega_ok_text_tipo_servico);
        textMsg = findViewById(R.id.entrega_ok_text_msg);
        textMsgPagamento = findViewById(R.id.entrega_ok_text_msg_pagamento);
        recyclerView = findViewById(R.id.entrega_ok_recyclerView_destino);
        btnNovoPedido = findViewById(R.id.entrega_ok_btn);

        btnNovoPedido.setOnClickListener(btnClickListener);

        //RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        // Tells the RecyclerView that its own size may change with the adapter's content.
        recyclerView.setHasFixedSize(false);

        carregarDados();
    }

    private void carregarDados() {
        Solicitacao objSolicitacao = objSolicitacaoCliente.getObjSolicitacao();

        textOrigemEndereco.setText(objSolicitacao.getOrigemEndereco());
        // R.string.valor is formatted with the currency string and the total as its two arguments.
        textValor.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorTotal()));
        textTipoServico.setText(objSolicitacaoCliente.getServicoNome());
        textSolicitacaoId.setText(String.valueOf(objSolicitacao.getSolicitacaoID()));

        // The scheduling note shows only when a scheduled date exists; GONE otherwise, so it takes
        // no space.
        if (objSolicitacaoCliente.getDataAgendamento() != null) {
            textMsg.setVisibility(View.VISIBLE);
            textMsg.setText(objSolicitacaoCliente.getMensagemAgendamento());
        } else {
            textMsg.setVisibility(View.GONE);
        }

        // The payment note shows only while the request's payment is under analysis.
        if (objSolicitacao.isEntregaAnalisePagamento()) {
            textMsgPagamento.setVisibility(View.VISIBLE);
            textMsgPagamento.setText(R.string.msg_entrega_ok_pagamento_analise);
        } else {
            textMsgPagamento.setVisibility(View.GONE);
        }

        // The adapter is set after the layout manager from onCreate, so the destination list can
        // be laid out.
        EntregaDestinoDetalheAdapter adapter = new EntregaDestinoDetalheAdapter(activity, objSolicitacaoCliente.getLstDestino());
        recyclerView.setAdapter(adapter);
    }

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closing returns to the screen that opened this one.
            finish();
        }
    };
}
