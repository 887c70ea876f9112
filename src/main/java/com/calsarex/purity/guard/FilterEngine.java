package com.calsarex.purity.guard;

import java.util.Locale;

/**
 * Decide qué hacer con un host: permitir, bloquear o forzar a SafeSearch.
 */
public final class FilterEngine {

    public enum Kind { ALLOW, BLOCK, REWRITE }

    /** Resultado de decidir. REWRITE lleva el host real al que se redirige. */
    public static final class Decision {
        public final Kind kind;
        public final String category;   // sólo en BLOCK
        public final String target;     // sólo en REWRITE

        private Decision(Kind kind, String category, String target) {
            this.kind = kind;
            this.category = category;
            this.target = target;
        }

        /**
         * This is a shared instance with both category and target null.
         */
        static final Decision ALLOW = new Decision(Kind.ALLOW, null, null);
        static Decision block(String category) {
            return new Decision(Kind.BLOCK, category, null);
        }
        static Decision rewrite(String target) {
            return new Decision(Kind.REWRITE, null, target);
        }
    }

    /** Paquete de listas en memoria. */
    public static final class Lists {
        public DomainSet allow = DomainSet.EMPTY;
        public DomainSet explicito = DomainSet.EMPTY;
        public DomainSet evasion = DomainSet.EMPTY;
        public DomainSet sugerente = DomainSet.EMPTY;
        public DomainSet detonantes = DomainSet.EMPTY;
        public DomainSet anuncios = DomainSet.EMPTY;
    }

    private final Lists lists;
    private final DomainSet personalAllow;

    public FilterEngine(Lists lists, Policy policy) {
        this.lists = lists;
        // The personal allowlist is parsed once here, so a new policy needs a new engine.
        this.personalAllow = DomainSet.fromLines(policy.allowlist);
    }

    public Lists lists() {
        return lists;
    }

    /** Minúsculas, sin espacios ni punto final; null si no parece un host. */
    public static String normalize(String input) {
        if (input == null) return null;
        String h = input.trim().toLowerCase(Locale.ROOT);
        while (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        // At least one dot is required, so single labels such as "localhost" give null. Lines
        // starting with "#" are rejected, and 253 characters is the DNS name limit.
        if (h.isEmpty() || h.startsWith("#") || h.indexOf('.') < 0 || h.length() > 253) {
            return null;
        }
        for (int i = 0; i < h.length(); i++) {
            char c = h.charAt(i);
            // Only ASCII letters, digits, '-', '.' and '_' are accepted. Any other character,
            // including non-ASCII, rejects the host.
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_')) {
                return null;
            }
        }
        return h;
    }

    /** Destino SafeSearch para los motores conocidos; null si no aplica. */
    public static String safeSearchTarget(String host) {
        // Matching is exact on the normalized host, so only the listed names are rewritten. The
        // argument must be non-null for the switch.
        switch (host) {
            case "www.bing.com":
            case "bing.com":
                return "strict.bing.com";
            case "www.youtube.com":
            case "m.youtube.com":
            case "youtubei.googleapis.com":
            case "youtube.googleapis.com":
            case "www.youtube-nocookie.com":
                return "restrict.youtube.com";
            case "duckduckgo.com":
            case "www.duckduckgo.com":
            case "start.duckduckgo.com":
                return "safe.duckduckgo.com";
            default:
                return isGoogleSearch(host) ? "forcesafesearch.google.com" : null;
        }
    }

    /** google.<partes de 2-3 letras minúsculas>, con o sin "www.". */
    static boolean isGoogleSearch(String host) {
        String h = host.startsWith("www.") ? host.substring(4) : host;
        if (!h.startsWith("google.")) return false;
        String suffix = h.substring("google.".length());
        if (suffix.isEmpty()) return false;
        // The -1 limit keeps empty parts, so "google..com" fails. "google.com.mx" passes;
        // "google.info" fails because "info" has 4 letters.
        for (String part : suffix.split("\\.", -1)) {
            if (part.length() < 2 || part.length() > 3) return false;
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                if (c < 'a' || c > 'z') return false;
            }
        }
        return true;
    }

    /**
     * Decide sobre un host.
     *
     * @param ads  con false la lista {@code anuncios} no se evalúa.
     */
    public Decision decide(String hostInput, int level, boolean ads) {
        String host = normalize(hostInput);
        // Anything that does not parse as a host is allowed.
        if (host == null) return Decision.ALLOW;

        // SafeSearch is checked before the allowlists, so an allowlisted search host is still
        // rewritten.
        String target = safeSearchTarget(host);
        if (target != null) return Decision.rewrite(target);
        // Allowlists override every block list below.
        if (lists.allow.matches(host) || personalAllow.matches(host)) return Decision.ALLOW;
        if (lists.explicito.matches(host)) return Decision.block("explicito");
        if (lists.evasion.matches(host)) return Decision.block("evasion");
        // Explicito and evasion block at any level, sugerente from level 2 and detonantes from
        // level 3. The category name "detonante" is singular.
        if (level >= 2 && lists.sugerente.matches(host)) return Decision.block("sugerente");
        if (level >= 3 && lists.detonantes.matches(host)) return Decision.block("detonante");
        if (ads && lists.anuncios.matches(host)) return Decision.block("anuncios");
        return Decision.ALLOW;
    }

    /**
     * Extrae el host de una URL completa (barra de direcciones del
     * navegador). null si no se reconoce un host válido.
     */
    public static String hostOf(String urlInput) {
        if (urlInput == null) return null;
        String s = urlInput.trim().toLowerCase(Locale.ROOT);
        int scheme = s.indexOf("://");
        if (scheme >= 0) s = s.substring(scheme + 3);
        // corta en cualquier delimitador de sección (orden irrelevante)
        int end = s.length();
        char[] seps = {'/', '?', '#', ' '};
        for (char sep : seps) {
            int idx = s.indexOf(sep);
            if (idx >= 0 && idx < end) end = idx;
        }
        s = s.substring(0, end);
        int at = s.lastIndexOf('@'); // quita usuario:pass@
        if (at >= 0) s = s.substring(at + 1);
        int port = s.indexOf(':');
        return normalize(port >= 0 ? s.substring(0, port) : s);
    }
}
