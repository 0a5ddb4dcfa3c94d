/*
 * Parses the transition-template text into Template objects keyed by id, and the static factory is
 * the only way to get a manager, since the constructor is private. Each accepted line becomes one
 * Template, which getTemplate looks up afterward. The image aspect is separate state that starts
 * as horizontal and changes only through setImageAspect.
 */
package com.dordefen.sweep;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The transition templates, read from a text file: '#' starts a comment, and each other line is
 * one template, its numbers separated by blanks:
 * <pre>
 * id name  angulo offset avance altura lateral  (destination)
 *          avance lateral altura angulo anchura (front portal)
 *          avance lateral altura angulo anchura (rear portal)
 * </pre>
 */
public class TemplateManager
{
    private final Map<Integer, Template> m_oTemplates = new HashMap<Integer, Template>();
    private String m_strImageAspect = "horizontal";

    private TemplateManager()
    {
    }

    public static TemplateManager createTemplateManager(InputStream is) throws IOException
    {
        TemplateManager oManager = new TemplateManager();
        // Reads the stream as UTF-8 to its end but never closes it; the caller owns the stream.
        BufferedReader oReader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        String strLine;
        while ((strLine = oReader.readLine()) != null)
        {
            // Trimming first keeps leading blanks from giving an empty first field in the split.
            strLine = strLine.trim();
            if (strLine.isEmpty() || strLine.startsWith("#"))
                continue;
            String[] aFields = strLine.split("\\s+");
            // Id, name and 15 numbers make 17; any other count fails the whole load.
            if (aFields.length != 17)
                throw new IOException("Template line needs 17 fields: " + strLine);
            try
            {
                float[] f = new float[15];
                for (int i = 0; i < 15; i++)
                    f[i] = Float.parseFloat(aFields[i + 2]);
                Template oTemplate = new Template(Integer.parseInt(aFields[0]));
                // Only the destination, slot 1, is filled; slot 0 keeps the constructor's zeros.
                Template.Position oPosition = oTemplate.m_aPositions[1];
                oPosition.m_fAngulo = f[0];
                oPosition.m_fOffset = f[1];
                oPosition.m_fAvance = f[2];
                oPosition.m_fAltura = f[3];
                oPosition.m_fLateral = f[4];
                for (int i = 0; i < 2; i++)
                {
                    // Each portal takes five numbers, the front f[5..9] and the rear f[10..14];
                    // for the rear, f[8 + 5 * 1] = f[13] is its angle.
                    oTemplate.m_fAvance[i] = f[5 + 5 * i];
                    oTemplate.m_fLateral[i] = f[6 + 5 * i];
                    oTemplate.m_fAltura[i] = f[7 + 5 * i];
                    oTemplate.m_fAngulo[i] = f[8 + 5 * i];
                    oTemplate.m_fAnchura[i] = f[9 + 5 * i];
                }
                // A repeated id replaces the earlier template.
                oManager.m_oTemplates.put(oTemplate.getId(), oTemplate);
            }
            catch (NumberFormatException e)
            {
                // A bad id or number becomes an IOException, so callers handle one exception type.
                throw new IOException("Bad number in template line: " + strLine, e);
            }
        }
        return oManager;
    }

    /** The template with that id, or null */
    public Template getTemplate(int nId)
    {
        return m_oTemplates.get(nId);
    }

    /** "horizontal" or "vertical": the aspect of the images that the templates are picked for */
    public String getImageAspect()
    {
        return m_strImageAspect;
    }

    public void setImageAspect(String strImageAspect)
    {
        m_strImageAspect = strImageAspect;
    }
}
