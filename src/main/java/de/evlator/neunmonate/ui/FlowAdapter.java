package de.evlator.neunmonate.ui;

import android.view.View;
import android.view.ViewGroup;

/**
 * Interface zum Adapten von Flow-Containern, die mit Views befüllt werden.
 */
public interface FlowAdapter {

          /**
           * Liefert die View, welche an der Flow-Position <code>theFlowPosition</code> angezeigt werden soll.
           * 
           * @param theFlowPosition Die Position innerhalb des Flow Views, zu der eine View abzurufen ist.
           * @param theConvertView Eine bestehende View, welche recycled werden kann.
           * @param theParent Eine unmittelbare Parent View, auf welche dieser Flow View abgelegt wird.
           * 
           * @return Die View, welche die Information an <code>theFlowPosition</code> darstellt.
           */
          View getFlowView(int theFlowPosition, View theConvertView, ViewGroup theParent);
}
