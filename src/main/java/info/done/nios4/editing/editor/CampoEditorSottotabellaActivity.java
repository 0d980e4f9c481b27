package info.done.nios4.editing.editor;

import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import info.done.nios4.R;
import info.done.nios4.utils.ui.ActivityUtils;
import info.done.syncone.SynconeCampo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * Activity che ospita l'editor di sottotabella e, alla chiusura, restituisce la selezione
 * (GGUID ed eventuale GGUID secondario) tramite EventBus
 */
public class CampoEditorSottotabellaActivity extends AppCompatActivity implements CampoEditorManager.StandaloneListener, SynconeCampo.Owner {

  private CampoEditorManager editor;
  private SynconeCampo campo;
  private String programUID;

  /**
   * Holds 0, 1 or 2 GGUIDs, primary first. It is posted on close even when empty.
   */
  private List<String> selection = new ArrayList<>();




  //
  // EVENTI
  //

  static public class OpenEvent {
    public final SynconeCampo campo;
    public final SynconeCampo campoStato;
    public final String programUID;

    public OpenEvent(SynconeCampo campo, SynconeCampo campoStato, String programUID) {
      this.campo = campo;
      this.campoStato = campoStato;
      this.programUID = programUID;
    }
  }

  static public class SelectionEvent {
    public final List<String> selection;
    public final String programUID;

    public SelectionEvent(List<String> selection, String programUID) {
      this.selection = selection;
      this.programUID = programUID;
    }
  }






  //
  // INIZIALIZZAZIONE
  //



  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_campo_editor_sottotabella);
    ButterKnife.bind(this);

    // UID del programma
    programUID = getIntent().getStringExtra("programUID");

    // Animazione in entrata (se necessario)
    if (savedInstanceState == null)
      ActivityUtils.overrideTransitionOpenWithFade(this);

    // ...blocco la rotazione (fino ad Android O)
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
      ActivityUtils.lockCurrentOrientation(this);

    // Editor vero e proprio
    editor = new CampoEditorManager(this, savedInstanceState, this);

  }



  // ...attivo: registrazione agli eventi
  @Override
  protected void onStart() {
    super.onStart();
    EventBus.getDefault().register(this);
  }


  // Riceve l'evento di apertura, considerando solo quello relativo al proprio UID. Essendo "sticky", va rimosso.
  @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
  public void onOpenEvent(OpenEvent e) {
    if (e.programUID.equals(programUID)) {
      // A sticky event would be delivered again on the next register in onStart, reopening the
      // editor. It is removed once consumed.
      EventBus.getDefault().removeStickyEvent(e);

      // Tiene il solito riferimento in memoria
      campo = e.campo;
      campo.setOwner(this);
      try {
        // ...imposta il parametro "txt" a 0
        campo.setJsonParametri(campo.getJsonParametriOrEmpty().put("txt", 0));

        // ...collegamento ad un eventuale campo "stato"
        if (e.campoStato != null)
          campo.setJsonParametri(campo.getJsonParametriOrEmpty().put("LDATE", e.campoStato.getNomeCampo()));
      }
      catch (JSONException ignored) { }

      // Apre l'editor, senza valore precedente
      editor.open(e.campo, null, true);
    }
  }


  @Override
  public void didChangeObject(SynconeCampo campo, Object newValue) {
    if (this.campo == campo) {
      selection.clear();
      // The secondary GGUID is added only when a primary one exists, so it is never first.
      if (StringUtils.isNotBlank(campo.getUserInfoValueAsString("editor_sottotabella_gguid"))) {
        selection.add(campo.getUserInfoValueAsString("editor_sottotabella_gguid"));
        if (StringUtils.isNotBlank(campo.getUserInfoValueAsString("editor_sottotabella_gguid_sub")))
          selection.add(campo.getUserInfoValueAsString("editor_sottotabella_gguid_sub"));
      }
    }
  }


  @Override
  public void onCampoEditorClose() {
    // Closing the editor goes through onBackPressed, so the selection is posted in this case too.
    onBackPressed();
  }



  /**
   * Intercetta il pulsante "indietro": chiude l'activity e notifica la selezione attuale tramite EventBus.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // The posted list is the same instance as selection, not a copy.
    EventBus.getDefault().post(new SelectionEvent(selection, programUID));
    ActivityUtils.overrideTransitionCloseWithFade(this);
  }




  //
  // DEINIZIALIZZAZIONE
  //


  @Override
  protected void onStop() {
    // Matches the registration in onStart. OpenEvent is only received while the activity is
    // started.
    EventBus.getDefault().unregister(this);
    super.onStop();
  }


}
