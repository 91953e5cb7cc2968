// Part of the stand-in server (see StandInServer): checks the travel certificate form that the
// app posts to /attestation-covid/ and writes the certificate PDF from it with PDFBox, because the
// real generator can't be reached from here.
package standin;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Attestation {
    static final String[] FIELDS = {"prenom", "nom", "raison", "date_naissance", "lieu_naissance", "adresse", "cp", "ville", "date", "time"};

    // the nine reasons, by the code the app sends, with the words of the certificate
    static final Map<String, String> REASONS = new LinkedHashMap<>();
    static {
        REASONS.put("travail", "Déplacements entre le domicile et le lieu d'exercice de l'activité professionnelle");
        REASONS.put("achats", "Achats de première nécessité");
        REASONS.put("sante", "Consultations, examens et soins ne pouvant être assurés à distance");
        REASONS.put("famille", "Motif familial impérieux, assistance aux personnes vulnérables");
        REASONS.put("handicap", "Personnes en situation de handicap et leur accompagnant");
        REASONS.put("sport_animaux", "Déplacements brefs liés à l'activité physique ou aux besoins des animaux");
        REASONS.put("convocation", "Convocation judiciaire ou administrative");
        REASONS.put("missions", "Participation à des missions d'intérêt général");
        REASONS.put("enfants", "Déplacement pour chercher les enfants à l'école");
    }

    /** Null when the form is complete, else what is wrong. */
    static String check(Map<String, String> form) {
        for (String field : FIELDS) {
            String value = form.get(field);
            if (value == null || value.trim().isEmpty()) {
                return "missing field: " + field;
            }
        }
        if (!REASONS.containsKey(form.get("raison"))) {
            return "unknown raison: " + form.get("raison");
        }
        return null;
    }

    /** A one-page A4 certificate filled from a checked form. */
    static byte[] pdf(Map<String, String> f) throws IOException {
        List<String> lines = new ArrayList<>();
        lines.add("Je soussigné(e),");
        lines.add("Mme/M. : " + f.get("prenom") + " " + f.get("nom"));
        lines.add("Né(e) le : " + f.get("date_naissance") + "   à : " + f.get("lieu_naissance"));
        lines.add("Demeurant : " + f.get("adresse") + ", " + f.get("cp") + " " + f.get("ville"));
        lines.add("");
        lines.add("certifie que mon déplacement est lié au motif suivant :");
        for (Map.Entry<String, String> reason : REASONS.entrySet()) {
            lines.add((reason.getKey().equals(f.get("raison")) ? "[X] " : "[  ] ") + reason.getValue());
        }
        lines.add("");
        lines.add("Fait à : " + f.get("ville"));
        lines.add("Le : " + f.get("date") + "   à : " + f.get("time") + " (date et heure de début de sortie)");

        PDType1Font title = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        PDType1Font text = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.beginText();
                cs.newLineAtOffset(50, 780);
                cs.setFont(title, 14);
                cs.showText("ATTESTATION DE DÉPLACEMENT DÉROGATOIRE");
                cs.setFont(text, 10);
                cs.setLeading(18);
                cs.newLine();
                for (String line : lines) {
                    cs.newLine();
                    cs.showText(encodable(text, line));
                }
                cs.endText();
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    // the standard font only has the WinAnsi characters: any other one becomes '?'
    private static String encodable(PDType1Font font, String s) {
        StringBuilder b = new StringBuilder();
        s.codePoints().forEach(c -> {
            String ch = new String(Character.toChars(c));
            try {
                font.encode(ch);
                b.append(ch);
            } catch (IOException | IllegalArgumentException e) {
                b.append('?');
            }
        });
        return b.toString();
    }
}
