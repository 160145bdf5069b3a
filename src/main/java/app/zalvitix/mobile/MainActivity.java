package app.zalvitix.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On tente de relever la position dès l'ouverture ; sans permission,
        // relever() ne fait rien.
        Position.relever(this);
    }

    /**
     * onResume also follows onCreate, so a cold start calls relever twice in a row.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Au retour de l'arrière-plan : on rafraîchit la position (l'utilisateur
        // a pu se déplacer).
        Position.relever(this);
    }
}
