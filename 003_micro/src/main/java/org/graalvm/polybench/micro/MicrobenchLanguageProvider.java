/*
 * Registers the PolyglotMicrobenchmarkHarness language under id pmh and MIME type application/pmh,
 * with a shared context policy and no interactive mode. The provider creates MicrobenchLanguage
 * instances, supplies its file type detector and declares no services.
 */
package org.graalvm.polybench.micro;

import com.oracle.truffle.api.TruffleFile;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.GeneratedBy;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

@GeneratedBy(MicrobenchLanguage.class)
@TruffleLanguage.Registration(id = "pmh", name = "PolyglotMicrobenchmarkHarness", contextPolicy = TruffleLanguage.ContextPolicy.SHARED, characterMimeTypes = "application/pmh", interactive = false)
public final class MicrobenchLanguageProvider implements TruffleLanguage.Provider {

    @Override
    public String getLanguageClassName() {
        // Must name the same class that create() instantiates, so renaming or moving
        // MicrobenchLanguage requires updating this string.
        return "org.graalvm.polybench.micro.MicrobenchLanguage";
    }

    @Override
    public TruffleLanguage<?> create() {
        return new MicrobenchLanguage();
    }

    @Override
    public List<TruffleFile.FileTypeDetector> createFileTypeDetectors() {
        return Arrays.asList(new MicrobenchLanguage.Detector());
    }

    @Override
    public Collection<String> getServicesClassNames() {
        return Collections.emptySet();
    }

}
