// Stand-in for FML's IConfigSpec: the hooks ConfigTracker uses to check, write, load and unload a config.
package net.neoforged.fml.config;

import java.util.List;
import java.util.Map;

public interface IConfigSpec {
    /** Fixes the parsed TOML document in place (missing, invalid and unknown entries); returns one description per fix. */
    List<String> correct(Map<String, Object> config);

    /** Renders a corrected document as TOML, with comments. */
    String write(Map<String, Object> config);

    /** Takes the values of a corrected document; get() works afterwards. */
    void load(Map<String, Object> config);

    /** Forgets the loaded values; get() throws again. */
    void unload();
}
