package nz.org.telbero.config.ini;

import com.google.common.base.Strings;

import java.io.File;
import java.net.URI;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import nz.org.telbero.config.Config;
import nz.org.telbero.config.ConfigProblems;
import nz.org.telbero.config.ConfigSection;
import nz.org.telbero.config.ini4j.Ini4jConfigConstants;
import nz.org.telbero.config.ini4j.Ini4jConfigSection;
import nz.org.telbero.engine.TelberoException;
import nz.org.telbero.engine.resource.Resource;
import nz.org.telbero.engine.resource.ResourceFactory;
import nz.org.telbero.engine.resource.ResourceProblems;
import nz.org.telbero.ini.IniFile;
import nz.org.telbero.ini.IniParser2;
import nz.org.telbero.ini.Section;
import nz.org.telbero.problem.Problem;
import nz.org.telbero.problem.ProblemException;
import nz.org.telbero.problem.Problems;
import nz.org.telbero.problem.ResultOrProblems;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Config built from parsed INI files. Each section is wrapped in an
 * {@link IniConfigSection}.
 */
public class IniConfig implements Config, Ini4jConfigConstants {

    private static final Logger log = LoggerFactory.getLogger(IniConfig.class);
    
    /**
     * Starts from an empty config, so this file's project section is stored under the plain name
     * "project" and not under "project <location>".
     */
    public static IniConfig fromIniFile(URI location, IniFile inifile) {
        IniConfig config = new IniConfig(location);
        config.add(inifile, location);
        return config;
    }
    
    /**
     * Only logs differences between the two parsers' results and changes neither. Sections are
     * paired by position. When a pair's names differ, the new section is looked up by the old
     * section's name instead. Keys are also compared by position, and values are compared only
     * where the keys at the same position match.
     */
    public static void diffWarning(ResultOrProblems<? extends Config> oldConfig, ResultOrProblems<? extends Config> newConfig) {
        if (!oldConfig.isPresent()) {
            log.warn("Old config parser failed to parse ini config");
        } else if (!newConfig.isPresent()) {
            log.warn("New config parser failed to parse ini config");
        } else {
            Iterator<ConfigSection> allOld = oldConfig.get().getAll().iterator();
            Iterator<ConfigSection> allNew = newConfig.get().getAll().iterator();
            while (allOld.hasNext() || allNew.hasNext()) {
                ConfigSection oldSection = allOld.hasNext() ? allOld.next() : null;
                ConfigSection newSection = allNew.hasNext() ? allNew.next() : null;
                if (!Objects.equals(oldSection,newSection)) {
                    if (newSection == null) {
                        log.warn("new section is missing - {}", oldSection.getName());
                    } else if (oldSection == null) {
                        log.warn("old section is missing - {}", newSection.getName());
                    } else {
                        if (!Objects.equals(oldSection.getName(), newSection.getName())) {
                            log.warn("Out of order sections old - [{}], new - [{}]", 
                                    oldSection.getName(), newSection.getName());
                            // try and get the corresponding new section
                            // note this might be null
                            newSection = newConfig.get().getSection(oldSection.getName()).orElse(null);
                        }
                        if (oldSection != null && newSection != null) {
                            Map<String,List<String>> oldMap = oldSection.toMultiMap();
                            Map<String, List<String>> newMap = newSection.toMultiMap();
                            Iterator<String> oldKeys = oldMap.keySet().iterator();
                            Iterator<String> newKeys = newMap.keySet().iterator();
                            // check the keys are the same
                            // this is going to reveal the substitution ordering, inheritance and case stuff
                            while (oldKeys.hasNext() && newKeys.hasNext()) {
                                String oldKey = oldKeys.hasNext() ? oldKeys.next() : null;
                                String newKey = newKeys.hasNext() ? newKeys.next() : null;
                                if (!oldKey.equals(newKey)) {
                                    log.warn("Key order mismatch - old {}, new {}", oldKey, newKey);
                                } else {
                                    List<String> newList = newMap.get(newKey);
                                    List<String> oldList = oldMap.get(oldKey);
                                    if (!Objects.equals(newList, oldList)) {
                                        log.warn("  Value mismatch for {} ", newKey);
                                        log.warn("    old - {}", oldList);
                                        log.warn("    new - {}", newList);

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    
    
    private static final String FILE_PROTO = "file";

    /**
     * Collects problems across every file it loads. A failure in any one file ends the whole load
     * through a TelberoException.
     */
    static class Builder implements Ini4jConfigConstants {

        final ResourceFactory factory;
        final IniConfig building;
        final List<Problem> problems = new LinkedList<>();
        /** The files being loaded, each importing the next: one that imports itself again is not read again. */
        final Set<URI> importing = new HashSet<>();

        
        /**
         * Parses the INI file at the given location, adds its sections to the config being built and
         * follows any imports in its project section.
         * @return the raw IniFile, or null where the file is already being loaded (it imports itself)
         */
        IniFile loadInifile(URI location, String prefix) {
            if (!importing.add(location)) {
                return null;
            }
            Resource resource = factory.load(location);
            try {
                IniParser2 parser = new IniParser2();
                IniFile root = parser.parse(resource.getContentAsString());
                // duplicated project sections within a file are reported as problems, the first one is used
                List<Section> projectSections = root.getSections().stream().filter(s->s.getName().equals("project")).toList();
                Section projectSection = null;
                if (projectSections != null) {
                    for (int i=0; i<projectSections.size(); i++) {
                        if (i == 0) {
                            projectSection = projectSections.get(i);
                        } else {
                            problems.add(ConfigProblems.get().duplicateSection("project", location, location));
                        }
                    }
                }
                // Sections are added before imports are followed, so if a name clashes, this
                // file's section wins over an imported one because the first one added is kept. A
                // prefix gains a trailing space: "model" becomes "model ", so section "foo" is
                // stored as "model foo".
                problems.addAll(building.add(root, resource.getLocation(), Strings.isNullOrEmpty(prefix) ? "" : prefix + " "));
                if (projectSection != null) {
                    addImports(projectSection, location);
                }
                return root;
            } catch (RuntimeException e) {
                // Any runtime failure here, including one from an import loaded further down, is
                // reported against this location. load() turns it into a failed result, so one bad
                // file fails the whole config.
                throw new TelberoException(Problems.foundWith(Config.class, location.toString(), Problems.caught(e)));
            } finally {
                importing.remove(location);
            }
        }
        
        /**
         * Typed import keys are the keys of TYPE_PREFIXES, and sections from those files get the
         * matching prefix. For typed keys only values ending in ".ini" are followed. Plain
         * "import" values are followed whatever their ending and get no prefix.
         */
        private void addImports(Section section, URI uri) {
            if (section != null) {
                for (Map.Entry<String, String> entry : Ini4jConfigSection.TYPE_PREFIXES.entrySet()) {
                    String importType = entry.getKey();
                    List<String> imports = section.getAll(importType);
                    if (imports == null) {
                        continue;
                    }
                    for (String importThis : imports) {
                        if (!importThis.endsWith(".ini")) {
                            continue;
                        }
                        // Relative paths resolve against the importing file's URI, so
                        // "models/a.ini" imported from "file:/p/project.ini" becomes
                        // "file:/p/models/a.ini".
                        URI importLocation = uri.resolve(importThis);
                        log.debug("Processing import {}", importLocation);
                        loadInifile(importLocation, entry.getValue());
                    }
                }
            } 
            List<String> imports = section.getAll("import");
            if (imports != null) {
                for (String untypedImport : imports) {
                    URI importLocation = uri.resolve(untypedImport);
                    log.debug("Processing import {}", importLocation);
                    loadInifile(importLocation, null);
                }
            }
        }

        /**
         * A directory base reads project.ini inside it. A file base reads that file and treats its
         * parent as the directory to scan.
         */
        void loadFromFiles(URI base) throws ProblemException {
            File dir;
            URI projectIniLocation;
            File baseFile = Paths.get(base).toFile();
            if (!baseFile.exists()) {
                throw new ProblemException(ResourceProblems.get().notFound(base));
            }
            if (baseFile.isDirectory()) {
                dir = baseFile;
                // URI.resolve drops the last path segment unless the base ends with '/', so project.ini
                // is resolved against the directory's own URI, which ends with one.
                projectIniLocation = baseFile.toPath().toUri().resolve("project.ini");
            } else {
                // could be absolute or relative, either way, this should get us the parent dir.
                dir = baseFile.getParentFile();
                projectIniLocation = base;
            }
            loadInifile(projectIniLocation, null);
            // Only the plain "project" key is read, and add() fills that key only from the first
            // file added, which is this root file. Any value other than exactly "true" leaves
            // auto-import off.
            boolean autoimport = "true".equals(building.getSection("project").flatMap(s->s.getOne("auto-import"))
                    .map(o->o.orElse(null)).orElse("false"));
            if (autoimport) {
                addRecursively(dir, 0);
            }
        }

        final static int MAX_LOADIMPORT_RECURSION = 64;
        /**
         * Loads every .ini file whose name yields a well-known type prefix, then descends into
         * subdirectories. With the limit 64 and rCount starting at 0, files down to 64 levels
         * below the start are still read; only deeper directories are skipped.
         */
        void addRecursively(File dir, int rCount) {
            if (!dir.isDirectory() || !dir.canRead()) {
                return;
            }
            File[] iniFiles = dir.listFiles((d,name)->name.endsWith(".ini"));
            for (File inifile : iniFiles) {
                String prefix = getWellKnownTypePrefix(inifile.getName());
                // try and fathom out from the filename whether we support it or not.  Avoid trying to parse README.ini etc
                if (prefix != null) {
                    loadInifile(inifile.toURI(), prefix);
                }
            }
            // stop recursion from hoving up and down too much.
            if (rCount == MAX_LOADIMPORT_RECURSION) {
                log.warn("Recursion limit reached, not descending in to directories below {}", dir);
                return;
            }
            rCount++;
            for (File subdir : dir.listFiles((File subdir)->subdir.isDirectory())) {
                addRecursively(subdir, rCount);
            }
        }

        public Builder(ResourceFactory factory, IniConfig building) {
            this.factory = factory;
            this.building = building;
        }
    }

    /**
     * Only file: URIs get directory handling. Any other scheme loads a single file through the
     * resource factory.
     */
    public static ResultOrProblems<IniConfig> load(URI base, ResourceFactory factory) {
        Builder builder = new Builder(factory, new IniConfig(base));
        try {
            if (FILE_PROTO.equals(base.getScheme())) {
                // trigger directory loading
                builder.loadFromFiles(base);
            } else {
                builder.loadInifile(base, null);
            }
        } catch (ProblemException e) {
            return e.toResult();
        } catch (TelberoException e) {
            return ResultOrProblems.failed(Problems.caught(e));
        }
        // An error-level problem fails the whole result. Warnings alone stay attached to the
        // returned config.
        if (Problem.hasErrors(builder.problems)) {
            return ResultOrProblems.failed(builder.problems);
        }
        return ResultOrProblems.of(builder.building, builder.problems);
    }

    private final LinkedHashMap<String, IniConfigSection> sections = new LinkedHashMap<>();

    private final URI rootLocation;

    @Override
    public URI getRootLocation() {
        return rootLocation;
    }

    @Override
    public List<ConfigSection> getAll() {
        // Returns a fresh list in insertion order, so changing it does not alter the config.
        return sections.values().stream().collect(Collectors.toList());
    }

    @Override
    public Optional<ConfigSection> getSection(String name) {
        return Optional.ofNullable(sections.get(name));
    }

    public List<Problem> add(IniFile ini, URI location) {
        return add(ini, location, "");
    }

    /**
     * @return any problems that accrued.  Sections with the same name are skipped 
     * (first one wins) and reported as a problem 
     */
    public List<Problem> add(IniFile ini, URI location, String implicitPrefix) {
        // Captured before the loop, so only a file added to an empty config has its (first) project
        // section stored under the plain name "project".
        final boolean wasFirst = sections.isEmpty();
        List<Problem> problems = new LinkedList<>();
        for (Section section : ini.getSections()) {
            String nameToUse;
             if (section.getName().equals("project")) {
                // project sections are named by their location so that those from different files don't collide
                 nameToUse = "project" + " " + location;
            } else if (implicitPrefix == null || section.getName().startsWith(implicitPrefix)) {
                nameToUse = section.getName();
            } else {
                nameToUse = implicitPrefix + section.getName();
            }
            IniConfigSection newSection = new IniConfigSection(location, nameToUse, section);
            IniConfigSection existing = sections.get(nameToUse);
            if (existing != null) {
                problems.add(ConfigProblems.get().duplicateSection(
                        newSection.getName(), 
                        existing.getLocation(), 
                        newSection.getLocation()));
            } else {
                log.debug("Adding section {}", newSection.getName());
                if (section.getName().equals("project") && wasFirst && !sections.containsKey("project")) {
                    sections.put("project", new IniConfigSection(location, "project", section));
                } else {
                    sections.put(newSection.getName(), newSection);
                }
            }                                      
        }
        return problems;
    }
    
    public IniConfig(URI rootLocation) {
        this.rootLocation = rootLocation;
    }
}
