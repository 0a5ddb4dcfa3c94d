package com.dordefen.sweep;

import com.dordefen.geometry.Point;
import com.dordefen.util.ArrayUtil;
import com.dordefen.voo3d.data.Matrix4;
import com.dordefen.voo3d.data.Vector3;
import com.dordefen.voo3d.math.VectorMath;
import com.dordefen.voo3d.scenegraph.Camera3D;

import java.util.ArrayList;

/**
 * Transition between two voovios. m_aPortals[set][k]: set 0 holds points after the camera
 * translation, set 1 the same points through the inverse of TR0[1]. k is the front or rear portal.
 */
public class Transition {

    /** Direcciones posibles de una transicion */
    static int DIR_0_1 = 0, DIR_1_0 = 1;

    /** Tipo de transicion */
    int m_nWay;

    /** Horrible. Pero practico. */
    Sweep m_oSweep;

    /** Huecos por los que cruzamos. El primero es el front, el segundo el rear. */
    Portal[][] m_aPortals;
    
    /** se almacena el valor del angulo de captación de los voovios en la transición */
    float m_fAngleBetweenPortalNormals;

    /** Los voovios involucrados */
    ArrayList<Dordefen> m_aVoovios;

    /** Topologia de cada dordefen involucrado. */
    Transform[] m_aTR0, m_aTR1;

    /** Direccion */
    int m_nDir;

    /** Portal global de entrada y de salida */
    int m_nPortalIn, m_nPortalOut;

    /** Define la trayectoria del movimiento: direccion del flujo y ecuacion del movimiento. */
    Vector3 m_ptIn, m_ptOut;
    /**
     * Entry and exit view directions, indexed by PORTAL_FRONT and PORTAL_REAR.
     */
    Vector3[] m_vInOutDir;
    float m_fAngleStepX, m_fAngleStepY;
    float m_fWalkingSteps;
    float m_fRotationAngle;
    Vector3 m_vSide;
    float m_fD;

    /**
     * Constructor
     */
    public Transition() {
        // Leaves the sweep null, which FromTemplate cannot work with.
        this(null);
    }

    /**
     * Constructor
     * 
     * @param oSweep
     */
    public Transition(Sweep oSweep) {
        // horrible
        m_oSweep = oSweep;

        // portales iniciales
        m_aPortals = new Portal[][] { { new Portal(), new Portal() }, { new Portal(), new Portal() } };

        // el angulo entre las normales a los huecos
        m_fAngleBetweenPortalNormals = 0.0f;

        // lista de voovios involucrados en la transicion
        m_aVoovios = new ArrayList<Dordefen>();

        // transformaciones por topo
        m_aTR0 = new Transform[0];
        m_aTR1 = new Transform[0];

        // direccion por defecto y portales de entrada y salida
        m_nDir = DIR_0_1;
        m_nPortalIn = 0;
        m_nPortalOut = 1;

        // Puntos de entrada, salida y direcciones por defecto
        m_ptIn = new Vector3();
        m_ptOut = new Vector3();
        m_vInOutDir = new Vector3[] { new Vector3(), new Vector3() };

        // pasos de angle en cada eje
        m_fAngleStepX = 0.0f;
        m_fAngleStepY = 0.0f;

        // pasos de desplazamiento
        m_fWalkingSteps = 0.0f;
        // angulo de rotacion
        m_fRotationAngle = 0.0f;

        // turno
        m_vSide = null;
        // Set to 60 only when TestTransition detects a crossing.
        m_fD = 0.0f;
    }
    
    
    @Override
    public Transition clone(){
        // Carries over only portals, transforms, the normal angle, walking steps and rotation
        // angle. The three arrays are the same objects as in this instance. The dordefen list starts
        // empty, the sweep is null, and direction and path fields keep constructor defaults.
        final Transition oTransition = new Transition();
        
        oTransition.m_aPortals=m_aPortals;
        oTransition.m_fAngleBetweenPortalNormals=m_fAngleBetweenPortalNormals;
        oTransition.m_aTR0=m_aTR0;
        oTransition.m_aTR1=m_aTR1;
        
        oTransition.m_fWalkingSteps=m_fWalkingSteps;
        oTransition.m_fRotationAngle=m_fRotationAngle;
        
        
        return oTransition;
    }

    /**
     * AddDordefen
     * 
     * Agrega un dordefen a la transicion, y retorna el indice correspondiente.
     * 
     * @param oDordefen a agregar.
     * @param bRegister indica si hay que registrarlo como source o destino en el dordefen.
     */
    public int AddDordefen(Dordefen oDordefen, boolean bRegister) {
        // Index 0 registers as source and 1 as destination; later voovios are not registered. Both
        // transform arrays grow in step so index i matches the list.
        int nIndex = m_aVoovios.size();
        m_aVoovios.add(oDordefen);

        Transform oTR0 = new Transform();
        m_aTR0 = ArrayUtil.append(m_aTR0, oTR0);

        Transform oTR1 = new Transform();
        m_aTR1 = ArrayUtil.append(m_aTR1, oTR1);

        if (bRegister) {
            // registrarme
            switch (nIndex) {
            case 0:
                oDordefen.RegisterTransition(this, Dordefen.REG_TRANSITION_SRC);
                break;
            case 1:
                oDordefen.RegisterTransition(this, Dordefen.REG_TRANSITION_DST);
                break;
            default:
                break;
            }
        }

        // done.
        return nIndex;
    }

    /**
     * RemoveDordefen
     * 
     * Remueve un dordefen de la transicion.
     * 
     * @param nIndex del dordefen que hay que sacar
     */
    public void RemoveDordefen(int nIndex) {
        // remove registration
        m_aVoovios.get(nIndex).UnRegisterTransition(this);

        // remove from array
        m_aVoovios.remove(nIndex);
        // Keeps the list and both arrays parallel. Later entries shift down, so removing index 0
        // moves the destination to index 0 without re-registering it. An out-of-range index throws
        // from get before anything changes.
        m_aTR0 = ArrayUtil.remove(m_aTR0, nIndex);
        m_aTR1 = ArrayUtil.remove(m_aTR1, nIndex);
    }

    /**
     * RemoveDordefen
     * 
     * Remueve un dordefen de la transicion.
     * 
     * @param oDordefen el dordefen que hay que sacar
     */
    public void RemoveDordefen(Dordefen oDordefen) {
        // find index
        int nIndex, nVoovios = m_aVoovios.size();
        // Matches by identity and removes only the first match. An absent dordefen leaves everything
        // unchanged.
        for (nIndex = 0; nIndex < nVoovios && oDordefen != m_aVoovios.get(nIndex); nIndex++)
            ;

        // found? remove
        if (nIndex < nVoovios) {
            RemoveDordefen(nIndex);
        }
    }

    /**
     * GetIntermediatePoint
     * 
     * Determina el punto intermedio entre el dordefen origen y el captado por el dordefen destino.
     * 
     * @param v
     * @param fDistance
     * @return
     */
    private Vector3 GetIntermediatePoint(Vector3 v, float fDistance) {
        // requerido
        Vector3 ptI = null;

        // trabajando con el dordefen origen
        Dordefen oDordefen0 = m_aVoovios.get(0);

        // is seen?
        final float fFovH2 = (float) Math.atan2(0.5f * oDordefen0.m_nWidth, oDordefen0.m_fF) - (float) Math.PI / 180.0f; // aplicando
                                                                                                                      // safeguard
        final float fFovV2 = (float) Math.atan2(0.5f * oDordefen0.m_nHeight, oDordefen0.m_fF);
        // Half FOVs measured from +X, treated as forward, with Z horizontal and Y vertical. One
        // degree is taken off the horizontal half so the side clamp stays inside the image: width
        // 1000 and focal 500 give atan2(500, 500) = 45 degrees, reduced to 44.
        final float fAngleH = (float) Math.atan2(v.z, v.x);
        final float fAngleV = (float) Math.atan2(v.y, v.x);

        // play safe: check en que sentido estoy fuera del FOV.
        final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8;
        // Bit mask of the FOV edges crossed. A single side keeps the scaled displacement but pins
        // the out-of-range coordinate to the FOV edge at the same forward distance. Inside the FOV
        // the point is 80% of the way. v must be unit length for fDistance to mean distance.
        int sides = 0;
        if (fAngleH < -fFovH2) {
            sides |= LEFT;
        } else if (fAngleH > fFovH2) {
            sides |= RIGHT;
        }
        if (fAngleV < -fFovV2) {
            sides |= BOTTOM;
        } else if (fAngleV > fFovV2) {
            sides |= TOP;
        }

        // crear el punto dentro del FOV
        if (sides == LEFT) {
            // fuera por la izquierda
            ptI = new Vector3(v.x * fDistance, v.y * fDistance, v.x * fDistance * (float) Math.tan(-fFovH2));
        } else if (sides == RIGHT) {
            // fuera por la derecha
            ptI = new Vector3(v.x * fDistance, v.y * fDistance, v.x * fDistance * (float) Math.tan(fFovH2));
        } else if (sides == BOTTOM) {
            // fuera por abajo
            ptI = new Vector3(v.x * fDistance, v.x * fDistance * (float) Math.tan(-fFovV2), v.z * fDistance);
        } else if (sides == TOP) {
            // fuera por arriba
            ptI = new Vector3(v.x * fDistance, v.x * fDistance * (float) Math.tan(fFovV2), v.z * fDistance);
        } else {
            // LEFT and RIGHT exclude each other, as do TOP and BOTTOM, so a nonzero mask here can
            // only be 3, 9, 6 or 12, and one corner branch always sets ptI before it is
            // normalized.
            if (sides != 0) {
                // esquinero:
                if (sides == 3) {
                    // esquina superior izquierda
                    ptI = new Vector3(oDordefen0.m_fF, oDordefen0.m_nHeight / 2.0f, -oDordefen0.m_nWidth / 2.0f);
                } else if (sides == 9) {
                    // esquina inferior izquierda
                    ptI = new Vector3(oDordefen0.m_fF, -oDordefen0.m_nHeight / 2.0f, -oDordefen0.m_nWidth / 2.0f);
                } else if (sides == 6) {
                    // esquina superior derecha
                    ptI = new Vector3(oDordefen0.m_fF, oDordefen0.m_nHeight / 2.0f, oDordefen0.m_nWidth / 2.0f);
                } else if (sides == 12) {
                    // esquina inferior derecha
                    ptI = new Vector3(oDordefen0.m_fF, -oDordefen0.m_nHeight / 2.0f, oDordefen0.m_nWidth / 2.0f);
                }

                // proyectar el desplazamiento sobre la direccion de la esquina
                ptI.normalize();
                // Corner case: the displacement is projected onto the unit ray toward the image
                // corner at focal distance, so the point lies on that ray.
                Vector3 vT = VectorMath.scale(v, fDistance);
                float fLength = vT.dot(ptI);
                ptI.scale(fLength);
            } else {
                // no excessive angle. Distance just some %
                ptI = VectorMath.scale(v, 0.8f * fDistance);
            }
        }

        return ptI;
    }

    /**
     * FromTranslation
     * 
     * Determina los portales para esta transicion, a partir de un vector de desplazamiento
     * especificado (suponiendo que ya se cumplieron las condiciones de consistencia).
     * 
     * El metodo no determina la forma en que se logró el vector de desplazamiento.
     * 
     * @param vT vector de transformacion global.
     */
    public void FromTranslation(Vector3 vT) {
        // obtener datos de la camara
        Vector3 ptCamPos = m_aVoovios.get(0).m_ptCamPos;
        Vector3 vCamDir = m_aVoovios.get(0).m_vCamDir;

        // topologia de la camara del primero
        Transform TRc_o = new Transform();
        TRc_o.Translate(new Vector3(ptCamPos.x, 0.0f, ptCamPos.z));

        int i;

        // topo libre de transformaciones sólo para la camara
        m_aTR0[0].Init();

        // topo libre de transformaciones con el desplazamiento indicado para la camara
        m_aTR0[1].Init();
        m_aTR0[1].Translate(vT);

        // determinar la topologia general a partir de este trasladado.
        for (i = 0; i < 2; i++) {
            m_aTR0[i].CopyTo(m_aTR1[i]);
            m_aTR1[i].GlobalToLocal(m_aTR0[1]);
        }

        // get position & direccion de cada dordefen
        Vector3 v = vT.clone();
        float fDistance = v.normalize();
        Vector3 vDir = vCamDir.clone();

        // matriz de trabajo
        Matrix4 oM = new Matrix4();

        // build portals in one last swipe
        for (i = 0; i < 2; i++) {
            // initial value
            Vector3 ptCenter;

            // front=access; rear=escape.
            if (i == 0) {
                // punto intermedio dentro del FOV del dordefen origen
                ptCenter = GetIntermediatePoint(v, fDistance);
            } else {
                // un poco delante del dordefen destino
                ptCenter = VectorMath.add(vT, VectorMath.scale(VectorMath.UNIT_X, 0.1f));
            }

            // convertir coordenadas
            TRc_o.m_oM.vectorMult(ptCenter);

            // asignar al hueco
            m_aPortals[0][i].SetPortalCenter(ptCenter);
            m_aPortals[0][i].SetPortalNormal(vDir);
            m_aPortals[0][i].SetPortalWidth(50.0f);

            // transform to dordefen mask
            oM.copy(m_aTR0[1].m_oM);
            oM.inverse();
            oM.vectorMult(ptCenter);

            // asignar al otro operador, con una ventana de slop
            m_aPortals[1][i].m_nType = Portal.PORTAL_REAR;
            m_aPortals[1][i].SetPortalCenter(ptCenter);
            m_aPortals[1][i].SetPortalNormal(vDir);
            m_aPortals[1][i].SetPortalWidth(10.0f);
        }

        // el angulo entre las normales a los huecos
        m_fAngleBetweenPortalNormals = computeAngleBetweenPortalNormals();

        // define el angulo de rotación, igual, a lo que se capte
        m_fRotationAngle = m_fAngleBetweenPortalNormals;
    }

    /**
     * FromAngle
     * 
     * Determina los portales para esta transicion, a partir de un angulo especificado (suponiendo
     * que ya se cumplieron las condiciones de consistencia).
     * 
     * @param fAngle en grados.
     */
    public void FromAngle(float fAngle) {
        // === variables del template de rotación en el lugar

        // para determinar el ángulo máximo posible a aplicar hay que tomar en cuenta
        // el campo de vision (FOV), la distancia a la que están colocados los portales FOFS
        // de los voovios y el ancho mínimo considerado para un portal.
        final float fDistMinSlow = 100.0f; // distancia mínima para usar el template lento

        // distancia del portal de salida
        final float fDistMinSlowX = fDistMinSlow + 49.8f;

        // === calcular el ángulo máximo posible a aplicar
        // angulo obtenido por la máxima rotación sobre fDistMinSlow dadas las restricciones
        // ancho=0.49*nWidth
        Dordefen oDordefen0 = m_aVoovios.get(0);
        final float fW = 0.49f * oDordefen0.m_nWidth;
        final float fF = oDordefen0.m_fF;
        // Largest rotation the fast path handles: twice the angle with tangent fW over (100 +
        // focal). Width 1000 and focal 500 give 2 * atan(490 / 600), about 78.5 degrees.
        final float fMaxAngle = 2 * (float) Math.atan(fW / (fDistMinSlow + fF)) * 180.0f / (float) Math.PI;

        // === cortar el ángulo a aplicar, si excede el máximo posible
        float fAngleMod = Math.abs(fAngle);
        // Only the magnitude is clamped to 90. The fast formulas below use the signed, unclamped
        // fAngle, and the final m_fRotationAngle is the unclamped request converted to radians.
        if (fAngleMod > 90.0f) {
            fAngleMod = 90.0f;
        }
        // Zero counts as positive.
        float fAngleSign = 1;
        if (fAngle >= 0) {
            fAngleSign = 1.0f;
        } else {
            fAngleSign = -1.0f;
        }
        float fAngleModRad = fAngleMod * (float) Math.PI / 180.0f;

        // === obtener los datos de la camara del dordefen0 para realizar las operaciones

        // obtener datos de la camara
        Vector3 ptCamPos = oDordefen0.m_ptCamPos;
        Vector3 vCamDir = oDordefen0.m_vCamDir;

        // vector perpendicular a la camara
        Vector3 vCamPerp = vCamDir.cross(VectorMath.UNIT_Y);

        // topologia de la camara del dordefen0
        // translación de World al centro de proyección de la imagen del dordefen0
        Transform TRc_o = new Transform();
        TRc_o.Translate(new Vector3(ptCamPos.x, 0.0f, ptCamPos.z));
        // ----

        // === aplicar topologia para llegar al espacio central fijo
        // el espacio central sera el espacio que quede en el medio de la transición.

        // topologia libre transformaciones del dordefen0
        m_aTR0[0].Init();

        // rotacionar la topología del dordefen destino porque se obtiene a partir de la del origen
        m_aTR0[1].Init();
        m_aTR0[1].Rotate(new Vector3(0.0f, -fAngleSign * fAngleMod, 0.0f));
        // NOTE: se resta el ángulo porque la matriz de rotación la corra en la dirección opuesta
        // -------------

        // === aplicar topologia para trasladar el dordefen destino
        // === al espacio determinado por la transición

        // transformada de origen del dordefen destino
        // se resta la ubicación de la cámara del dordefen0
        Vector3 vOffset;
        // Cancels dordefen0's camera XZ position and is rotated with the destination rotation before
        // joining the translation.
        vOffset = new Vector3(-ptCamPos.x, 0.0f, -ptCamPos.z);
        // se corrige por la rotación
        m_aTR0[1].m_oR.vectorMult3x3(vOffset);
        // ---------

        // === calcular la ubicación del dordefen destino con respecto al dordefen origen
        // === a través del segmento de recta que los une

        // si el angulo no excede el máximo -> usar rápido
        float fAvance, fLateral;
        if (fAngleMod <= fMaxAngle) {
            // Fast path: destination on a circle of radius 100. At 30 degrees avance = 100 *
            // (0.866 - 1) = -13.4 and lateral = 50.
            fAvance = fDistMinSlow * ((float) Math.cos(fAngle * Math.PI / 180) - 1.0f);
            fLateral = fDistMinSlow * ((float) Math.sin(fAngle * Math.PI / 180));
        }
        // de lo contrario usar lento
        else {
            // Slow path works from the magnitude and reapplies the sign only to the lateral term.
            fAvance = (1.0f - (float) Math.cos(fAngleModRad)) * fF - (float) Math.sin(fAngleModRad) * fW;
            fLateral = fAngleSign
                    * ((1.0f + (float) Math.cos(fAngleModRad)) * fW - (float) Math.sin(fAngleModRad) * fF);

        }

        // vector con los desplazamientos totales a aplicar
        Vector3 vTranslate = new Vector3(fAvance, 0.0f, fLateral);
        // ajuste de la ubicación del dordefen inicial con respecto a la cámara
        vTranslate.add(vOffset);
        // estos puntos se obtienen con el centro de proyección de la camara del dordefen0 como
        // referencia

        m_aTR0[1].Translate(vTranslate);
        // Applied after rotation and translation so the pose ends up relative to dordefen0's camera.
        m_aTR0[1].TransformWith(TRc_o);
        // -------------

        int i;

        // determinar la topologia general a partir de esta transformacion.
        for (i = 0; i < 2; i++) {
            m_aTR0[i].CopyTo(m_aTR1[i]);
            m_aTR1[i].GlobalToLocal(m_aTR0[1]);
        }

        // vector de traslación al portal de salida de la transición
        // si el angulo no excede el máximo -> usar rápido
        if (fAngleMod <= fMaxAngle) {
            // Fast-path exit portal on radius 100 + 149.8 = 249.8, pulled back 100. At 30 degrees
            // avance is about 249.8 * 0.866 - 100 = 116.3 and lateral about 124.9.
            fAvance = (fDistMinSlow + fDistMinSlowX) * (float) Math.cos(fAngle * Math.PI / 180.0f) - fDistMinSlow;
            fLateral = (fDistMinSlow + fDistMinSlowX) * (float) Math.sin(fAngle * Math.PI / 180.0f);
        }
        // de lo contrario usar lento
        else {
            fAvance = fF - (fF - fDistMinSlowX) * (float) Math.cos(fAngleModRad) - (float) Math.sin(fAngleModRad)
                    * fW;
            fLateral = fAngleSign
                    * ((1.0f + (float) Math.cos(fAngleModRad)) * fW - (fF - fDistMinSlowX)
                            * (float) Math.sin(fAngleModRad));
        }

        /* parámetros de los dos portales */
        float afAvance[] = new float[] { 150.0f, fAvance };
        // Portal 0 sits 150 ahead on the camera axis, width 50, facing the camera. Portal 1 takes
        // the computed exit point, width 10, turned by the clamped signed angle.
        float afLateral[] = new float[] { 0.0f, fLateral };
        float afAltura[] = new float[] { 0.0f, 0.0f };
        float afAnchura[] = new float[] { 50.0f, 10.0f };
        float afAngulo[] = new float[] { 0.0f, fAngleSign * fAngleMod };

        // === realizar los 2 pasos de la transicion
        // * obtener los 2 portales *

        // para trabajar
        Matrix4 oM = new Matrix4();
        Matrix4 oR = new Matrix4();
        for (i = 0; i < 2; i++) {
            // centro de portales de salida FOFS de la transición de ambos voovios
            Vector3 ptAvance = VectorMath.scale(vCamDir, afAvance[i]); // avance a aplicar en el eje
            // perpendicular a la
            // camara del dordefen0
            Vector3 ptLateral = VectorMath.scale(vCamPerp, afLateral[i]); // lateral a aplicar en el
            // eje paralelo a la
            // camara del dordefen0
            Vector3 ptAltura = VectorMath.scale(VectorMath.UNIT_Y, afAltura[i]); // altura a
            // aplicar en la
            // dimensión Y
            Vector3 ptCenter = VectorMath.add(VectorMath.add(ptAvance, ptLateral), ptAltura); // punto
                                                                                              // central
                                                                                              // del
                                                                                              // portal

            // se transforma el punto de modo que quede ajustado al centro del espacio creado
            // entre ambos voovios
            TRc_o.m_oM.vectorMult(ptCenter);

            // === obtener las direcc. resp. de cada dordefen
            // vector con la direccion del dordefen actual
            // y rotacionado para poder determinar la direcc. del otro topo.
            Vector3 vDir = vCamDir.clone(); // el vector con el cual trabajar
            // The negated angle matches the negated rotation given to TR0[1].
            oR.rotationY(-afAngulo[i]); // rota el vector con respecto al eje y con ese angulo
            oR.vectorMult3x3(vDir); // aplicar la rotacion al vector

            // se transforma el vector de modo que quede ajustado al centro del espacio
            // creado entre ambos voovios
            TRc_o.m_oR.vectorMult3x3(vDir);

            // asignar al hueco
            m_aPortals[0][i].SetPortalCenter(ptCenter);
            m_aPortals[0][i].SetPortalNormal(vDir);
            m_aPortals[0][i].SetPortalWidth(afAnchura[i]);

            // transform to dordefen mask
            oM.copy(m_aTR0[1].m_oM); // toma la matriz del espacio local del dordefen1
            // ptCenter and vDir change in place only after their world values went to set 0. Set 1
            // receives them in dordefen1 space through the inverses.
            oM.inverse(); // le aplica la inversa
            oM.vectorMult(ptCenter); // se aplica la inversa al punto especificado

            oR.copy(m_aTR0[1].m_oR); // toma la matriz de rotación con el espacio local del dordefen1
            oR.inverse(); // le aplica la inversa
            oR.vectorMult(vDir); // se aplica la inversa al vector especifiado

            // asignar al otro operador, con una ventana de slop
            m_aPortals[1][i].m_nType = Portal.PORTAL_REAR;
            m_aPortals[1][i].SetPortalCenter(ptCenter);
            m_aPortals[1][i].SetPortalNormal(vDir);
            m_aPortals[1][i].SetPortalWidth(afAnchura[i]);
        }
        // ---------

        // el angulo entre las normales a los huecos
        m_fAngleBetweenPortalNormals = computeAngleBetweenPortalNormals();

        // define el angulo de rotación, igual, a lo que se pidió
        m_fRotationAngle = (float) Math.PI / 180.0f * fAngle; // pedido y no capturado
    }

    /**
     * FromTemplate
     * 
     * Determina los portales para esta transicion, a partir de un template (suponiendo que ya se
     * cumplieron las condiciones de consistencia).
     * 
     * @param oTemplate especificado.
     */
    public void FromTemplate(Template oTemplate) {
        // calcular el factor de ajuste de resolución en función de la altura
        final float fFactor = m_oSweep.m_nHeight / (float) Sweep.DEFAULT_IMAGE_HEIGHT;

        // cambiar a otro tamaño el tamaño de los portales según el FactorResolución
        if (m_oSweep.m_fFOV == Sweep.DEFAULT_FOV_V && fFactor != 1.0f) {
            // Rescales only for a FOV of exactly 50 and a height other than 682; height 1364 gives
            // factor 2. Reassigning the parameter leaves the caller's reference untouched.
            // m_oSweep is read just above, so the instance needs a sweep.
            oTemplate = oTemplate.clone(fFactor);
        }

        // obtener datos de la camara
        Vector3 ptCamPos = m_aVoovios.get(0).m_ptCamPos;
        // Needs dordefen 0 here, and the loop below reads dordefen 1's camera, so two voovios must be
        // present.
        Vector3 vCamDir = m_aVoovios.get(0).m_vCamDir;

        // vector perpendicular a la camara
        Vector3 vCamPerp = vCamDir.cross(VectorMath.UNIT_Y);

        // topologia de la camara del dordefen0
        // translación al espacio Inter del dordefen0
        Transform TRc_o = new Transform();
        TRc_o.Translate(new Vector3(ptCamPos.x, 0.0f, ptCamPos.z));

        int i;

        // === aplicar topologia para llegar al espacio Inter fijo
        // el espacio Inter sera el espacio que quede en el medio de la transición.
        for (i = 0; i < 2; i++) {
            // nos quedamos con la identidad
            m_aTR0[i].Init();

            // si estoy en la segunda iteracion, rotar el angulo indicado
            if (i > 0) {
                // rotar el ángulo indicado
                m_aTR0[i].Rotate(new Vector3(0.0f, -oTemplate.m_aPositions[i].m_fAngulo, 0.0f));

                // === obtener datos de la camara del dordefen destino para realizar las operaciones
                Vector3 l_vCamPos = m_aVoovios.get(i).m_ptCamPos;

                // === aplicar topologia para trasladar el dordefen destino
                // === al espacio Inter determinado por la transición
                // vector que hay que agregar a la translacion según la posición del dordefen
                Vector3 l_vOffset = new Vector3(-l_vCamPos.x, 0.0f, -l_vCamPos.z);

                // se calcula la dirección en XZ de la posición de la cámara del dordefen destino
                Vector3 l_vDir = new Vector3(l_vCamPos.x, 0.0f, l_vCamPos.z);
                // XZ direction of the destination camera from the origin; the template offset is
                // applied along it.
                l_vDir.normalize();

                // calcular el offset inicial en función del offset del template
                l_vOffset.add(VectorMath.scale(l_vDir, oTemplate.m_aPositions[i].m_fOffset));

                // se corrige por la rotación
                m_aTR0[i].m_oR.vectorMult3x3(l_vOffset);

                // vector de traslación al punto medio de la transición
                Vector3 vTranslate = new Vector3(oTemplate.m_aPositions[i].m_fAvance,
                    oTemplate.m_aPositions[i].m_fAltura, oTemplate.m_aPositions[i].m_fLateral);

                // ajuste de la ubicación del dordefen inicial con respecto a la cámara
                vTranslate.add(l_vOffset);

                // aplica el avance al dordefen destino
                m_aTR0[i].Translate(vTranslate);

                // estos puntos se obtienen con el centro de proyección de la camara del dordefen0
                // como origen
                m_aTR0[i].TransformWith(TRc_o);
            }
        }

        // se determina la topologia general del espacio de la transición con respecto
        // al espacio del dordefen0.
        for (i = 0; i < 2; i++) {
            m_aTR0[i].CopyTo(m_aTR1[i]);
            m_aTR1[i].GlobalToLocal(m_aTR0[1]);
        }

        // ---------

        // === realizar los 2 pasos de la transicion
        // * obtener los 2 portales *

        // para trabajar
        Matrix4 oM = new Matrix4();
        Matrix4 oR = new Matrix4();
        for (i = 0; i < 2; i++) {
            // centro de portales de salida FOFS de la transición de ambos voovios
            Vector3 ptAvance = VectorMath.scale(vCamDir, oTemplate.m_fAvance[i]); // avance a aplicar
            // en el eje
            // perpendicular a la
            // camara del dordefen0
            Vector3 ptLateral = VectorMath.scale(vCamPerp, oTemplate.m_fLateral[i]); // lateral a
            // aplicar en el
            // eje paralelo a
            // la camara del
            // dordefen0
            Vector3 ptAltura = VectorMath.scale(VectorMath.UNIT_Y, oTemplate.m_fAltura[i]); // altura
            // a aplicar
            // en la
            // dimensión Y
            Vector3 ptCenter = VectorMath.add(VectorMath.add(ptAvance, ptLateral), ptAltura); // punto
            // central
            // del
            // portal

            // se transforma el punto de modo que quede ajustado al centro del espacio creado
            // entre ambos voovios
            TRc_o.m_oM.vectorMult(ptCenter);

            // === obtener las direcc. resp. de cada dordefen
            // vector con la direccion del dordefen actual
            // y rotacionado para poder determinar la direcc. del otro topo.
            Vector3 vDir = vCamDir.clone(); // el vector con el cual trabajar
            // The portal normal uses the per-portal m_fAngulo, separate from the m_aPositions
            // angle used for the transform.
            oR.rotationY(-oTemplate.m_fAngulo[i]); // rota el vector con respecto al eje y con ese
            // angulo
            oR.vectorMult3x3(vDir); // aplicar la rotacion al vector

            // se transforma el vector de modo que quede ajustado al centro del espacio
            // creado entre ambos voovios
            TRc_o.m_oR.vectorMult3x3(vDir);

            // asignar al hueco
            m_aPortals[0][i].SetPortalCenter(ptCenter);
            m_aPortals[0][i].SetPortalNormal(vDir);
            m_aPortals[0][i].SetPortalWidth(oTemplate.m_fAnchura[i]);

            // transform to dordefen mask
            oM.copy(m_aTR0[1].m_oM); // toma la matriz del espacio local del dordefen1
            // Same in-place conversion as in FromAngle: set 0 already holds the world values.
            oM.inverse(); // le aplica la inversa
            oM.vectorMult(ptCenter); // se aplica la inversa al punto especificado

            oR.copy(m_aTR0[1].m_oR); // toma la matriz de rotación con el espacio local del dordefen1
            oR.inverse(); // le aplica la inversa
            oR.vectorMult(vDir); // se aplica la inversa al vector especifiado

            // asignar al otro operador, con una ventana de slop
            m_aPortals[1][i].m_nType = Portal.PORTAL_REAR;
            m_aPortals[1][i].SetPortalCenter(ptCenter);
            m_aPortals[1][i].SetPortalNormal(vDir);
            m_aPortals[1][i].SetPortalWidth(oTemplate.m_fAnchura[i]);
        }
        // ---------

        // el angulo entre las normales a los huecos
        m_fAngleBetweenPortalNormals = computeAngleBetweenPortalNormals();

        // define el angulo de rotación, igual, a lo que se captó
        m_fRotationAngle = m_fAngleBetweenPortalNormals;
    }

    /**
     * 
     * @param nDir
     * @param pt0
     * @param pt1
     * @param oCamera
     * @return
     */
    public boolean TestTransition(int nDir, Vector3 pt0, Vector3 pt1, Camera3D oCamera) {
        // supone que va a ser exitoso
        boolean z = true;

        // cache
        m_nDir = nDir;
        // nDir picks both the portal set and the entry portal: DIR_0_1 enters through portal 0 of
        // set 0, DIR_1_0 through portal 1 of set 1. These fields are updated even when the
        // crossing test fails.
        m_nPortalIn   = (nDir == DIR_0_1 ? 0 : 1);
        m_nPortalOut  = (m_nPortalIn == 0 ? 1 : 0);

        // check positions against front portal
        if (m_aPortals[nDir][m_nPortalIn].TestGoAcross(pt0, pt1)) {
            // compute this transitions' portal sequence
            ComputeInOut(oCamera);

            // fija D para el estado final.
            m_fD = 60.0f;
        } else {
            // No path is computed and m_fD keeps its earlier value.
            z = false;
        }

        return z;
    }

    /**
     * 
     * @param oCamera
     */
    protected void ComputeInOut(Camera3D oCamera) {
        Vector3 vCamDir;
        // si el ángulo entre los portales es distinto de 0 y hay cámara
        // trabajar con la dirección de la cámara
        if (m_fAngleBetweenPortalNormals != 0 && oCamera != null) {
            // Camera direction is used only for a rotating transition with a camera; otherwise the
            // path follows the portal normals.
            vCamDir = oCamera.m_vOut;
        }
        // caso contrario trabajar con null
        else {
            vCamDir = null;
        }
        // recompute real transition vector
        // especify front and rear involved portals (po[0]...po[1]) as segment separators.
        Vector3[] pt = new Vector3[2];

        // use intersection if available
        // else use portal center
        pt[m_nPortalIn] = (m_aPortals[m_nDir][m_nPortalIn].m_ptI != null ? m_aPortals[m_nDir][m_nPortalIn].m_ptI
                : m_aPortals[m_nDir][m_nPortalIn].m_ptCenter);

        // use out portal center
        pt[m_nPortalOut] = m_aPortals[m_nDir][m_nPortalOut].m_ptCenter;

        // ok. now, set to transition
        if (m_nDir == DIR_0_1) {
            // m_ptIn always holds the portal-0 end and m_ptOut the portal-1 end, whatever the
            // direction. For DIR_1_0 the entry intersection lands in m_ptOut and the walk runs
            // with the factor falling toward 0, which is why GetPositionAndDirection treats 0 as
            // the end for that direction.
            m_ptIn.copy(pt[0]);
        } else {
            m_ptIn.copy(m_aPortals[m_nDir][m_nPortalOut].m_ptCenter);
        }
        m_ptOut.copy(pt[1]);

        // set dir.
        // if there is no camera direction available, just use the portals' normals
        if (vCamDir == null) {
            // PORTAL_FRONT and PORTAL_REAR index a two-element array, so they must be 0 and 1 in
            // some order.
            m_vInOutDir[Portal.PORTAL_FRONT].copy(m_aPortals[m_nDir][Portal.PORTAL_FRONT].m_vN);
            m_vInOutDir[Portal.PORTAL_REAR].copy(m_aPortals[m_nDir][Portal.PORTAL_REAR].m_vN);
            // Without a camera only the yaw between front and rear normals is set. m_fAngleStepX
            // and m_vSide keep whatever they held.
            m_fAngleStepY = m_vInOutDir[Portal.PORTAL_FRONT].getAngle(m_vInOutDir[Portal.PORTAL_REAR],
                new Vector3(0.0f, 1.0f, 0.0f));
        } else {
            if (m_nDir == DIR_1_0) {
                // transform camera dir with the dordefen0 rotation
                vCamDir = vCamDir.clone();
                // Cloned so the rotation does not alter the camera's own vector.
                m_aTR1[0].m_oR.vectorMult(vCamDir);

                // vector entrada y vector salida
                m_vInOutDir[Portal.PORTAL_FRONT].copy(m_aPortals[m_nDir][Portal.PORTAL_FRONT].m_vN);
                m_vInOutDir[Portal.PORTAL_REAR].copy(m_aPortals[m_nDir][Portal.PORTAL_REAR].m_vN);
            }
            // caso en que la cámara indica la dirección
            else {
                // DIR_0_1 starts from the live camera direction rather than the front normal.
                m_vInOutDir[Portal.PORTAL_FRONT].copy(vCamDir);
                m_vInOutDir[Portal.PORTAL_REAR].copy(m_aPortals[m_nDir][Portal.PORTAL_REAR].m_vN);
            }

            // vector lateral de la camara
            m_vSide = vCamDir.cross(VectorMath.UNIT_Y);

            // project camera direction onto XZ section
            Vector3 vK = new Vector3(vCamDir.x, 0.0f, vCamDir.z);
            // Horizontal projection of the view. The X step brings the pitch back to level and the
            // Y step turns toward the rear normal.
            vK.normalize();

            // set rotation angle steps:
            // - DIR_0_1
            if (m_nDir == DIR_0_1) {
                m_fAngleStepX = vCamDir.getAngle(vK, m_vSide);
                m_fAngleStepY = vCamDir.getAngle(m_vInOutDir[Portal.PORTAL_REAR],
                    new Vector3(0.0f, 1.0f, 0.0f));
            }
            // - DIR_1_0
            else if (m_nDir == DIR_1_0) {
                // Reverse direction: both steps are negated and the front-to-rear yaw is added.
                m_fAngleStepX = -vCamDir.getAngle(vK, m_vSide);
                m_fAngleStepY = -vCamDir.getAngle(m_vInOutDir[Portal.PORTAL_FRONT], new Vector3(0.0f,
                    1.0f, 0.0f));
                m_fAngleStepY += m_vInOutDir[Portal.PORTAL_FRONT].getAngle(m_vInOutDir[Portal.PORTAL_REAR],
                    new Vector3(0.0f, 1.0f, 0.0f));
            }
        }
    }

    /**
     * 
     * @param fFactor
     * @param ptPos
     * @param vDir
     */
    public void GetPositionAndDirection(float fFactor, Vector3 ptPos, Vector3 vDir) {
        // has reached the end?
        if (fFactor == -1.0f || (m_nDir == DIR_0_1 && fFactor == 1.0f) || (m_nDir == DIR_1_0 && fFactor == 0.0f)) {
            // take from corresponding transform matrices
            Transform transform = (m_nDir == DIR_0_1 ? m_aTR1[0] : m_aTR0[1]);

            // take out position and direccion in the consecuent space
            GetFinalPosition(ptPos);
            // Endpoints are the sentinel -1, 1 for DIR_0_1 or 0 for DIR_1_0, compared exactly.
            // There the final point and exit normal are mapped with TR1[0] for DIR_0_1 or TR0[1]
            // for DIR_1_0.
            vDir.copy(m_aPortals[m_nDir][m_nPortalOut].m_vN);

            // transform to dordefen space
            transform.m_oM.vectorMult(ptPos);
            transform.m_oR.vectorMult(vDir);
        } else {
            // interpolacion lineal de la posicion y rotacion de la direccion
            ptPos.x = (m_ptIn.x + (m_ptOut.x - m_ptIn.x) * fFactor);
            ptPos.y = (m_ptIn.y + (m_ptOut.y - m_ptIn.y) * fFactor);
            ptPos.z = (m_ptIn.z + (m_ptOut.z - m_ptIn.z) * fFactor);
            vDir.copy(m_vInOutDir[0]);
            if (m_vSide != null) {
                vDir.rotateAxis(m_fAngleStepX * fFactor, m_vSide);
            }
            vDir.rotateY(m_fAngleStepY * fFactor);
        }
    }

    /**
     * 
     * @param ptPos
     */
    public void GetFinalPosition(Vector3 ptPos) {
        // take out position in the consecuent space
        Vector3 vN = m_aPortals[m_nDir][m_nPortalOut].m_vN;
        Vector3 ptOut = (m_nDir == DIR_0_1 ? m_ptOut : m_ptIn);
        // Final point is 0.1 past the exit along the exit normal. For DIR_1_0 the exit is m_ptIn
        // and the step is reversed. Writes into the caller's vector.
        float f = (m_nDir == DIR_0_1 ? 0.1f : -0.1f); // signo
        ptPos.x = (ptOut.x + vN.x * f);
        ptPos.y = (ptOut.y + vN.y * f);
        ptPos.z = (ptOut.z + vN.z * f);
    }

    /**
     * Compares the front-portal normals of set 0 and set 1 in XZ only, dropping Y. The sign comes
     * from dotPerp.
     */
    private float computeAngleBetweenPortalNormals() {
        // las normales a los portales frontales de ambos voovios
        Point vN0 = new Point(m_aPortals[0][0].m_vN.x,
            m_aPortals[0][0].m_vN.z); // normal del portal frontal del dordefen origen
        Point vN1 = new Point(m_aPortals[1][0].m_vN.x,
            m_aPortals[1][0].m_vN.z); // normal del portal frontal del dordefen destino

        // el ángulo que se obtuvo entre las direcciones de los voovios
        float fAngle = (vN0.dotPerp(vN1) > 0 ? -1.0f : 1.0f) * vN0.getAngle(vN1);

        return fAngle;
    }

    public float getAngleBetweenPortalNormals() {
        return m_fAngleBetweenPortalNormals;
    }

    /**
     * isRotation
     * 
     * @return <code>true</code> si la transicion contiene una rotacion, <code>false</code> de lo contrario.
     */
    public boolean isRotation() {
        // Exact comparison, so any nonzero residue counts as a rotation.
        return m_fAngleBetweenPortalNormals != 0.0f;
    }

    public float getRotationAngle() {
        // retorna el valor del angulo requerido
        return m_fRotationAngle;
    }

    public void setRotationAngle(float fAngle) {
        // cambia el valor del angulo de rotación a utilizar
        m_fRotationAngle = fAngle;
    }

    public float getWalkingSteps() {
        // retorna el valor de los pasos requeridos
        return m_fWalkingSteps;
    }

    public void setWalkingSteps(float fSteps) {
        // cambia el valor de pasos a utilizar
        m_fWalkingSteps = fSteps;
    }

    // coloca el portal trasero en el origen del espacio del dordefen
    public void TranslateRearPortalToDordefenOrigin() {
        Dordefen v0 = m_aVoovios.get(0);
        // Point 0.1 along X from dordefen0's camera, at height 0. Set 1 gets it first; it is then
        // mapped in place by TR0[1] forward, not inverse, for set 0.
        Vector3 ptCenter = new Vector3(v0.m_ptCamPos.x + 0.1f, 0.0f, v0.m_ptCamPos.z);
        m_aPortals[1][1].SetPortalCenter(ptCenter);

        // pasar a coordenadas globales
        m_aTR0[1].m_oM.vectorMult(ptCenter);
        m_aPortals[0][1].SetPortalCenter(ptCenter);
    }

}
