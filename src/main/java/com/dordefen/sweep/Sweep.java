package com.dordefen.sweep;

import android.graphics.BitmapFactory;

import com.dordefen.geometry.Matrix;
import com.dordefen.geometry.Point;
import com.dordefen.voo3d.data.Vector3;

import java.util.ArrayList;

public final class Sweep
{
      int           m_nWidth                = 0; // Dordefen width
      int           m_nHeight               = 0; // Dordefen height
      int           m_nImageWidth           = 0; // Dordefen image width
      int           m_nImageHeight          = 0; // Dordefen image height
      int           m_nOrientation          = 0; // Exif orientation
      ArrayList<Dordefen>  m_aVoovios             = new ArrayList<Dordefen>();
      ArrayList<Transition> m_aTransitions          = new ArrayList<Transition>();
      float         m_fFOV                  = DEFAULT_FOV_V; // in degrees
      int           m_nState                = SWEEP_STATE_VOID;
      TextureMappingParams  m_oTextureMappingParams = null;
      public static int     m_nDeformation          = 0;

      //
      // Sweep deformation level
      //
      public static final int CYLINDER_NORMAL = 0;
      public static final int CYLINDER_MEDIUM = 1;
      public static final int CYLINDER_HIGH   = 2;

      //
      // SWEEP default values
      //
      public static final int DEFAULT_IMAGE_WIDTH = 1024;
      public static final int DEFAULT_IMAGE_HEIGHT = 682;
      public static final float DEFAULT_IMAGE_ASPECT = 1.5f;
      public static final float DEFAULT_FOV_V = 50.0f;  //Default vertical FOV in degrees

      //
      // Sweep state
      //
      static final int SWEEP_STATE_ERROR      = -1;
      static final int SWEEP_STATE_VOID       =  0;
      static final int SWEEP_STATE_LOADING    =  1;
      static final int SWEEP_STATE_READY      =  2;
      static final int SWEEP_STATE_COMPLETE   =  3;

      Sweep()
      {
            m_nWidth          = 0;
            m_nHeight         = 0;
            m_nImageWidth     = 0;
            m_nImageHeight    = 0;
            m_nOrientation    = 0;
            m_aVoovios        = new ArrayList<Dordefen>();
            m_aTransitions    = new ArrayList<Transition>();
            m_fFOV            = DEFAULT_FOV_V;
            m_nState          = SWEEP_STATE_VOID;

            m_oTextureMappingParams = null;

        }

        /**
         * The copy rebuilds every link instead of sharing them. Each cloned dordefen and transition
         * points back to the new sweep, and the texture mapping params start out null, so they
         * have to be set again on the copy.
         */
        @Override
        public Sweep clone()
        {
            Sweep oSweep = new Sweep();

            oSweep.m_nWidth          = m_nWidth;
            oSweep.m_nHeight         = m_nHeight;
            oSweep.m_nImageWidth     = m_nImageWidth;
            oSweep.m_nImageHeight    = m_nImageHeight;
            oSweep.m_nOrientation    = m_nOrientation;
            oSweep.m_fFOV            = m_fFOV;
            oSweep.m_nState          = m_nState;

            oSweep.m_oTextureMappingParams = null;

            for (int i = 0; i < m_aVoovios.size(); i++)
            {
                Dordefen oDordefen        = m_aVoovios.get(i).clone();
                oDordefen.m_oSweep      = oSweep;
                oSweep.m_aVoovios.add(oDordefen);
            }
            // Transition i is re-linked to voovios i and i+1. This relies on the source sweep
            // holding exactly one transition per consecutive pair; fewer voovios than transitions
            // + 1 makes get(i + 1) throw.
            for (int i = 0, len = m_aTransitions.size(); i < len; i++)
            {
                Transition oTransition = m_aTransitions.get(i).clone();
                oTransition.m_oSweep = oSweep;
                Dordefen oDordefen[] = new Dordefen[2];
                oDordefen[0] = oSweep.m_aVoovios.get(i);
                oDordefen[1] = oSweep.m_aVoovios.get(i + 1);
                oTransition.m_aVoovios.add(oDordefen[0]);
                oTransition.m_aVoovios.add(oDordefen[1]);
                // Slot 0 of a dordefen's transition array holds its outgoing transition and slot 1
                // its incoming one.
                oDordefen[0].m_aTransitions[Dordefen.REG_TRANSITION_SRC] = oTransition;
                oDordefen[1].m_aTransitions[Dordefen.REG_TRANSITION_DST] = oTransition;
                oSweep.m_aTransitions.add(oTransition);
            }

            return oSweep;
        }

      //
      // Transition movement translation heuristic
      // @args - vT - translation vector 
      //       - fSteps - number of step represented by the vT vector
      // returns - new translation vector
      //
      public static final Vector3 TradeOffHeuristic(Vector3 vT, float fSteps)
      {
          // A copy is returned, so the caller's vector is never modified. A NaN step count returns
          // the copy unchanged.
          Vector3 vTH = vT.clone();    

          if (Float.isNaN(fSteps)) return vTH;

          // A short x translation is pulled towards 300, more strongly as the step count grows,
          // and steps are capped at 20. For example, x = 100 with 10 steps gives 100 + 10 * 200 /
          // 20 = 200, and with 20 or more steps x becomes 300. Zero steps leave x as it is.
          if (vT.x < 150.0f)
          {
              float fLimit = 300.0f;
              float fDiff  = fLimit - vT.x;
              fSteps       = Math.min(fSteps, 20.0f);
              vTH.x       += fSteps * fDiff / 20.0f;
          }

          return vTH;
      }



      //
      // Create a new Sweep object using a jpeg encoded photo list
      //
      // @args   - photos[] : mandatory, array with all jpeg encoded photos
      //           orientation - mandatory, is a constant representing the Exif orientation
      //           used to give all voovios a normalized frontal portal applying this correction
      //           templates[] - mandatory, it's an arrays of Template objects each one describing
      //               the geometry of the transition between voovios
      //           translations[] - optional, contains the translation vectors between consecutive voovios
      //           transitionsData[] - optional, contain the walking steps for translation transition and angles for rotations
      // @returns - generated sweep or exception
      //
      public static final Sweep createSweep(byte photos[][], int orientation, Template templates[], Vector3 translations[], float[] transitionsData) throws SweepException
      {
            // Throws before anything is built if there are fewer than 2 photos, too few templates,
            // an oversize first photo or mismatched sizes.
            Point szImage = checkInputs(photos, templates);

            // Exif orientations 6 and 8 are rotated by 90 degrees
            boolean bPortrait     = (orientation == 6) || (orientation == 8);
            // Width and height are swapped for portrait Exif orientations, so the aspect below
            // describes the displayed image.
            Sweep oSweep        = new Sweep();
            oSweep.m_nOrientation = orientation;
            int   imageWidth      = bPortrait? (int) szImage.y: (int) szImage.x;
            int   imageHeight     = bPortrait? (int) szImage.x: (int) szImage.y;
            float aspect          = (float)imageWidth / (float)imageHeight;

            if (aspect > 1.0f)
            {
                // 0.436332 rad is 25 degrees. This focal length makes a half height of 341 (half
                // of 682) span 25 degrees, i.e. a 50 degree vertical FOV.
                float fF              = 341.0f / (float)Math.tan(0.436332321512f); // this constant means that the basic vFOV is 50 degrees
                oSweep.m_nWidth       = Sweep.DEFAULT_IMAGE_WIDTH;
                // Landscape keeps a fixed width of 1024 and lets the FOV follow the height. For
                // 4:3, the height is round(1024 / 1.333) = 768.
                oSweep.m_nHeight      = Math.round(oSweep.m_nWidth / aspect);
                // 114.59155 is 2 * 180 / pi, which doubles the half angle and converts it to
                // degrees. For 4:3 this gives 2 * atan(384 / 731.3), about 55.4 degrees.
                oSweep.m_fFOV         = 114.59155f * (float)Math.atan2((float)oSweep.m_nHeight * .5f, fF); // in degrees
            }

            else
            {
                oSweep.m_nHeight = Sweep.DEFAULT_IMAGE_HEIGHT;
                // Square or portrait images keep a height of 682 and a 50 degree FOV. For 3:4, the
                // width is round(682 * 0.75) = 512.
                oSweep.m_nWidth  = Math.round(oSweep.m_nHeight * aspect);
                oSweep.m_fFOV    = DEFAULT_FOV_V;
            }

            // These sizes and m_fFOV have to be set before the first append, because every
            // dordefen's default frontal is built from them.
            oSweep.m_nImageWidth  = imageWidth;
            oSweep.m_nImageHeight = imageHeight;

            // Set the first dordefen
            //
            oSweep.append(photos[0]);

            // Build the sweep
            //
            for (int i = 1; i < photos.length; i++)
            {
                // A translation vector takes priority over the template for the same pair. When
                // translations or transitionsData are non-null, they must have at least
                // photos.length - 1 entries.
                if (translations != null && translations[i - 1] != null)
                {
                    oSweep.append(photos[i], translations[i - 1], (transitionsData != null) ? transitionsData[i - 1] : Float.NaN);
                    // Once the next transition exists, an earlier rotation transition has its rear
                    // portal moved to its dordefen's origin.
                    if (i > 1)
                    {
                        Transition t =  oSweep.m_aTransitions.get(i - 2);
                        if(t.isRotation())
                            t.TranslateRearPortalToDordefenOrigin();                        
                    }
                }
                else if ((templates[i - 1] != null && templates[i - 1].isRotation()) && (transitionsData != null && !Float.isNaN(transitionsData[i - 1]) && transitionsData[i - 1] != 0.0f))
                    oSweep.append(photos[i], transitionsData[i - 1]);

                else if (templates[i - 1] != null) 
                    oSweep.append(photos[i], templates[i - 1], (transitionsData != null) ? transitionsData[i - 1] : Float.NaN);
                else
                     break;
            }

            // A null template with no translation ends the loop early. The photos after it are
            // dropped, yet the sweep is still marked complete.
            oSweep.m_nState = SWEEP_STATE_COMPLETE;

            return oSweep;
    }

    // Verify Inputs and get Image Size
    //
    private static final Point checkInputs(byte images[][], Template templates[]) throws SweepException
    {
      if (images.length < 2)
             throw new SweepException("Parameters exception: The number of Images must be at least 2");

      if (templates.length < images.length - 1)
             throw new SweepException("Parameters exception: The number of Templates must be equal to the number of Photos minus one");

      int imageWidth = 0;
      int imageHeight = 0;

      BitmapFactory.Options options = new BitmapFactory.Options();
      // Only the JPEG headers are parsed here; no pixels are decoded. The same options object is
      // reused, so outWidth and outHeight always hold the last photo's size.
      options.inJustDecodeBounds = true;

      for(int i=0; i<images.length; i++)
      {
        BitmapFactory.decodeByteArray(images[i], 0, images[i].length, options);

        if(i == 0)
        {
            // The first photo's size is the reference for all others
            imageWidth = options.outWidth;
            imageHeight = options.outHeight;

            // Only the first photo is checked against the 2048 limit. The others must match its
            // size exactly, so they fall under the same limit.
            if(Math.max(imageWidth, imageHeight) > 2048)
            throw new SweepException("Parameters exception: Maximum allowed dimension is 2048 pixels.");
        }
        else if(options.outWidth!=imageWidth || options.outHeight!=imageHeight)
            throw new SweepException("Parameters exception: All Photos must have the same size.");
      }

      return new Point(imageWidth, imageHeight);
    }

    public int size() 
    {
        return m_aVoovios.size();
    }

    public boolean isEmpty() 
    {
        return m_aVoovios.size()==0;
    }

    // Creates a new Dordefen and appends it to the sweep.
    //
    private void appendDordefen(byte data[])
    {
          int nDordefenIndex     = m_aVoovios.size();
          Dordefen oDordefen       = new Dordefen(this);
          // The id equals the list position, and getNeighbours uses m_nId as an index into
          // m_aVoovios.
          oDordefen.m_nId        = nDordefenIndex;
          oDordefen.m_baImage    = data;
          oDordefen.CreateDefaultFrontal(m_fFOV, m_nWidth, m_nHeight, m_nImageWidth, m_nImageHeight);
          oDordefen.m_nState = Dordefen.STATE_BYTEARRAY;
          m_aVoovios.add(oDordefen);
    }

    //
    // Append a dordefen to the current sweep
    //
    // @args   - data : jpeg encoded photo to create dordefen
    //
    void append(byte data[])
    {
        appendDordefen(data);

        Dordefen oDordefen       = m_aVoovios.get(m_aVoovios.size()-1);
        oDordefen.ComputeNearestPointInsideVolume();
        // Only this single-photo append moves the state to READY.
        m_nState             = SWEEP_STATE_READY;
    }

    //
    // Append a dordefen to the current sweep, and add a transition
    //
    // @args   - data: jpeg encoded image to create the dordefen
    //           oTemplate: transition template between voovios
    //
    void append(byte data[], Template oTemplate, float fTransitionData)
    {
            appendDordefen(data);

        // A null template leaves the new dordefen without a transition to the previous one.
        if (oTemplate == null) return;

          int   nVoovios  = m_aVoovios.size();
          // Requires at least one earlier dordefen; on an empty sweep, index nVoovios - 2 is -1 and
          // get throws.
          Dordefen oDordefen0  = m_aVoovios.get(nVoovios - 2);
          Dordefen oDordefen1  = m_aVoovios.get(nVoovios - 1);
          Transition oTransition = new Transition(this);

            // Add a new transition between two consecutive voovios
            //
            oTransition.AddDordefen(oDordefen0, true);
            oTransition.AddDordefen(oDordefen1, true);

            // Populate transition parameters
            //
            oTransition.FromTemplate(oTemplate);

             // NaN keeps the template's own values. For a rotation, 0 also keeps the template
             // angle; any other transition takes the value as walking steps.
             if (!Float.isNaN(fTransitionData))
             {
                if (! oTransition.isRotation())
                    oTransition.setWalkingSteps(fTransitionData);
                else if (fTransitionData != 0.0f)
                    oTransition.setRotationAngle(fTransitionData);
            }

            m_aTransitions.add(oTransition);

            // Both ends are recomputed after the new transition has been stored.
            oDordefen0.ComputeNearestPointInsideVolume();
          oDordefen1.ComputeNearestPointInsideVolume();
    }

    //
    // Append a dordefen to the current sweep
    //
    // @args   - data: jpeg encoded image to create the dordefen
    //           v - translation vector from the last dordefen
    //
    //
    void append(byte data[], Vector3 v, float fTransitionData)
    {
          appendDordefen(data);

        // A null vector appends the dordefen without any transition.
        if (v == null) return;

          int   nVoovios = m_aVoovios.size();
          Dordefen oDordefen0 = m_aVoovios.get(nVoovios - 2);
          Dordefen oDordefen1 = m_aVoovios.get(nVoovios - 1);
          Transition oTransition = new Transition(this);

          // Add a new transition between the two consecutive dordefen
          //
          oTransition.AddDordefen(oDordefen0, true);
          oTransition.AddDordefen(oDordefen1, true);

          // Populate transition parameters
          //
          oTransition.FromTranslation(TradeOffHeuristic(v, fTransitionData));

         // The heuristic has already used the step count to adjust the vector; the steps are
         // stored on the transition as well.
         if (!Float.isNaN(fTransitionData))
             oTransition.setWalkingSteps(fTransitionData);

          m_aTransitions.add(oTransition);

          oDordefen0.ComputeNearestPointInsideVolume();
          oDordefen1.ComputeNearestPointInsideVolume();
    }

    //
    // Append a dordefen to the current sweep
    // and set rotation transition angle
    //
    // @args   - data: jpeg encoded image to create the dordefen
    //           fAngle: rotation angle in radians
    //
    //
    void append(byte data[], float fAngle)
    {
          appendDordefen(data);

        // The angle arrives in radians and FromAngle is given degrees. A NaN angle appends the
        // dordefen with no transition.
        if (Float.isNaN(fAngle)) return;

          int   nVoovios = m_aVoovios.size();
          Dordefen oDordefen0 = m_aVoovios.get(nVoovios - 2);
          Dordefen oDordefen1 = m_aVoovios.get(nVoovios - 1);
          Transition oTransition = new Transition(this);

          // Add a new transition between the two consecutive dordefen
          //
          oTransition.AddDordefen(oDordefen0, true);
          oTransition.AddDordefen(oDordefen1, true);

          // Populate transition parameters
          //
        oTransition.FromAngle((float)Math.toDegrees(fAngle));

          m_aTransitions.add(oTransition);

          oDordefen0.ComputeNearestPointInsideVolume();
          oDordefen1.ComputeNearestPointInsideVolume();
    }

    //
    // Find and return the active
    // Dordefen and all of it's neighbours, sorted according
    // to increasing distance in number of sweep elements
    //
    void getNeighbours(Dordefen oCurrentDordefen, ArrayList<Dordefen> aSet)
    {
        // Also writes m_nDistance on each dordefen it visits, so those values change on shared sweep
        // objects.
        aSet.clear();

        oCurrentDordefen.m_nDistance = 0;
        aSet.add(oCurrentDordefen);
        int   nVoovios   = m_aVoovios.size();
        
        // The ring radius grows until it reaches the farther end. For example, with 5 voovios and
        // current id 1, nLimit = max(1, 3) = 3 and the order is 1, 0, 2, 3, 4.
        int nLimit = Math.max(oCurrentDordefen.m_nId, nVoovios - oCurrentDordefen.m_nId - 1);
        for(int i=1; i<=nLimit; i++)
        {
            int nLeft = oCurrentDordefen.m_nId-i;
            int nRight = oCurrentDordefen.m_nId+i;

            // When two voovios are at the same distance, the left one is added first.
            if(nLeft>=0)
            {
                Dordefen aux = m_aVoovios.get(nLeft);
                aux.m_nDistance = i;
                aSet.add(aux);
            }

            if(nRight<nVoovios)
            {
                Dordefen aux = m_aVoovios.get(nRight);
                aux.m_nDistance = i;
                aSet.add(aux);
            }
        }
    }

      public int getImageWidth()
    {
      return m_nImageWidth;
    }

      public int getImageHeight()
    {
      return m_nImageHeight;
    }

    public String getImageAspect()
    {
      // A square image reports "vertical".
      return (m_nImageWidth>m_nImageHeight) ? "horizontal" : "vertical";
    }

    public float getImageAspectRatio()
    {
      // This is float division, so a zero height gives Infinity or NaN instead of throwing.
      return (float)m_nImageWidth/(float)m_nImageHeight;
    }

      void setTextureMappingParams(TextureMappingParams oTextureMappingParams)
      {
            m_oTextureMappingParams = oTextureMappingParams;
      }

      /**
       * This is an inner class, so a NodeInfo needs an enclosing Sweep instance. The default
       * normal is (0, -1).
       */
      public class    NodeInfo
    {
        public  static final int    NODE_TYPE_NORMAL    = 0;
            public static final int NODE_TYPE_TURN      = 1;

            public int     m_nType         = NODE_TYPE_NORMAL;
            public float   m_fAngle        = 0.0f;
        public Point   m_ptCenter      = null;
        public Point   m_ptNormal      = null;

            public NodeInfo()
        {
            m_nType     = NODE_TYPE_NORMAL;
            m_fAngle    = 0.0f;
            m_ptCenter  = new Point();
            m_ptNormal  = new Point(0.0f, -1.0f);
        }
    }

    public ArrayList<NodeInfo>    getNodesInfo()
    {
        // There is one node per dordefen, i.e. transitions + 1. The last node keeps the NORMAL type
        // and a zero angle.
        int nTransitions = m_aTransitions.size();
        ArrayList<NodeInfo> aNodeInfo = new ArrayList<NodeInfo>();
        for(int i=0; i< nTransitions+1; i++)
            aNodeInfo.add(new NodeInfo());

        Matrix oM = new Matrix();
        // Consecutive node centers are spaced 100 units apart.
        float fD = 100.0f;

        for(int i=0; i< nTransitions; i++)
        {
            Transition oTransition = m_aTransitions.get(i);
                    NodeInfo oNodeInfo_i = aNodeInfo.get(i);
                    NodeInfo oNodeInfo_i1 = aNodeInfo.get(i+1);
                    float fAngle = oTransition.getRotationAngle();

            oM.identity();
            oM.rotate(fAngle);

                    // A node's type and angle come from its outgoing transition.
                    oNodeInfo_i.m_nType = (fAngle==0.0f) ? NodeInfo.NODE_TYPE_NORMAL : NodeInfo.NODE_TYPE_TURN;
            oNodeInfo_i.m_fAngle = fAngle;
            // Each normal is rotated from the previous node's normal, so turns add up along the
            // path.
            oNodeInfo_i1.m_ptNormal = oM.transformPoint(oNodeInfo_i.m_ptNormal);
            oNodeInfo_i1.m_ptCenter = new Point
            (
                oNodeInfo_i.m_ptCenter.x + oNodeInfo_i1.m_ptNormal.x*fD,
                oNodeInfo_i.m_ptCenter.y + oNodeInfo_i1.m_ptNormal.y*fD
            );

            // The difference between portal centers gives the sideways offset of a straight
            // transition.
            float fDeltaX = (oTransition.m_aPortals[1][0].m_ptCenter.x - oTransition.m_aPortals[0][0].m_ptCenter.x);
            float fDeltaZ = (oTransition.m_aPortals[1][0].m_ptCenter.z - oTransition.m_aPortals[0][0].m_ptCenter.z);

            if(fAngle==0.0f && fDeltaZ!=0.0f)
            {
                Point oN = new Point(-oNodeInfo_i1.m_ptNormal.y, oNodeInfo_i1.m_ptNormal.x);
                // The center shifts along the normal turned by 90 degrees, by half of fD times dz
                // / dx. For example, dz / dx = 0.2 gives d = 10.
                float d = 0.5f*fD*fDeltaZ/fDeltaX;
                oNodeInfo_i1.m_ptCenter.y += oN.y*d;
                oNodeInfo_i1.m_ptCenter.x += oN.x*d;
            }
        }

        return  aNodeInfo;
    }
    
       public Transition getTransition(int index)
    {
        // An index at or past the end returns null.
        return index<m_aTransitions.size() ? m_aTransitions.get(index): null;
    }

}
