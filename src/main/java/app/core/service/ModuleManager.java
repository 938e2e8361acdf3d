package app.core.service;

import android.content.Context;

import com.autonews.from.rss.light.R;

import java.util.ArrayList;
import java.util.List;

import app.core.data.forum.ForumModule;

/**
 * The forum modules configured in R.array.forum_module_ids / forum_module_urls (same order), each
 * with its own ForumService. The first one is active until setActiveModule picks another.
 */
public class ModuleManager {
    private final List<ForumModule> modules = new ArrayList<ForumModule>();
    private ForumModule activeModule;

    public ModuleManager(Context context) {
        int[] ids = context.getResources().getIntArray(R.array.forum_module_ids);
        String[] urls = context.getResources().getStringArray(R.array.forum_module_urls);
        for (int i = 0; i < ids.length; i++) {
            ForumModule module = new ForumModule();
            module.id = ids[i];
            module.url = urls[i];
            module.service = new ForumService(module.url);
            modules.add(module);
        }
        if (!modules.isEmpty()) {
            activeModule = modules.get(0);
        }
    }

    /** Makes the module with this id the active one; an unknown id leaves it unchanged. */
    public void setActiveModule(long moduleId) {
        ForumModule module = getModule(moduleId);
        if (module != null) {
            activeModule = module;
        }
    }

    public ForumModule getActiveModule() {
        return activeModule;
    }

    /** Null for an unknown id. */
    public ForumModule getModule(long moduleId) {
        for (ForumModule module : modules) {
            if (module.id == moduleId) {
                return module;
            }
        }
        return null;
    }

    public List<ForumModule> getModules() {
        return modules;
    }
}
