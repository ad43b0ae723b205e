/*
 * Stand-in for the site-builder host, which can't be had here: its part in a publish and no more.
 * Settings: -Dnfx.profilespath=DIR -Dnfx.locale=enUS -Dnfx.codebase=. -Dnfx.exelocation=DIR
 */
import java.util.Vector;

import com.netobjects.nfc.api.DAssetManager;
import com.netobjects.nfc.api.DPublishView;
import com.netobjects.nfc.api.PublishGen;

import RalroLix.RalroLix_2;

public class PublishHost {

    public static void main(String[] args) {
        RalroLix_2 component = new RalroLix_2();
        component.onEnable(new DPublishView(), new DAssetManager());
        component.onPostPublish(new Vector(), new PublishGen());
    }
}
