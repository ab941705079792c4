// Stand-in for JCVideoPlayer's full-screen start: plays the file with MediaPlayer, one at a time;
// player is the one playing now.
package fm.jiecao.jcvideoplayer_lib;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.Toast;

import java.io.IOException;

public class JCVideoPlayer {
    public static MediaPlayer player;

    /**
     * Opens no activity; the library starts a full-screen player activity.
     */
    public static void toFullscreenActivity(Context context, String url, String thumb, String title) {
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(context, Uri.parse(url));
            player.prepare();
            player.start();
            Toast.makeText(context, title, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            player.release();
            player = null;
        }
    }
}
