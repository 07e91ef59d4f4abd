package com.cynefen.myptyoga.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.global.GEvent;
import com.cynefen.myptyoga.model.TrainPlan;
import com.cynefen.myptyoga.utils.TimeUtil;

import de.greenrobot.event.EventBus;

/**
 * Lists training plans, styling auto plans and personal plans differently. An auto plan gets a
 * bold 18sp title, a hidden delete button and a progress line. A personal plan gets a normal 16sp
 * title, a visible delete button and its category name. Taps post ExePlanEvent with the whole plan
 * or DelPlanEvent with the plan's ID, and onClick picks between them by view ID.
 */
public class TrainPlanAdapter extends BaseArrayListAdapter<TrainPlan> implements View.OnClickListener {

	public TrainPlanAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		
		if (null == v) {
			
			v = mInflater.inflate(R.layout.lst_item_train_plan, parent, false);
			
		}
		
		TrainPlan plan = getItem(position);
		
		TextView txtName = (TextView) v.findViewById(R.id.txt_name);
		TextView txtUpdateTime = (TextView) v.findViewById(R.id.txt_time);
		TextView txtCateName = (TextView) v.findViewById(R.id.txt_cate_name);
		TextView txtTrainTime = (TextView) v.findViewById(R.id.txt_exe_time);
		
		View btnDelete = v.findViewById(R.id.btn_delete);
		btnDelete.setOnClickListener(this);
		// The two buttons carry different tag types: the delete button holds the ID string, the
		// run button the TrainPlan itself. onClick casts each accordingly.
		btnDelete.setTag(plan.getID());
		
		View btnExe = v.findViewById(R.id.btn_exe_plan);
		btnExe.setTag(plan);
		btnExe.setOnClickListener(this);
		
		txtName.setText(plan.isAuto() ? getString(R.string.train_plan_txt_auto_plan)
				: getString(R.string.train_plan_txt_personal_plan));
		txtName.setTypeface(plan.isAuto() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		txtName.setTextSize(TypedValue.COMPLEX_UNIT_SP, plan.isAuto() ? 18 : 16);
		
		txtUpdateTime.setText(TimeUtil.getDateStr(plan.getUpdateDate(), true));
		
		String strExeTime = getString(R.string.train_plan_txt_exe_time) + ": " + TimeUtil.getDateStr(plan.getTodoDate(), true);
		
		txtTrainTime.setText(strExeTime);
		
		
		StringBuilder sb = new StringBuilder();
		
		// The line is built as HTML font tags, with the label in one color and the value in
		// another, and Html.fromHtml turns it into colored spans for the TextView.
		sb.append("<font color='#0b0709'>");
		
		if (plan.isAuto()) {
			
			// Visibility is set in both branches because a recycled row may come from the other
			// plan type.
			btnDelete.setVisibility(View.GONE);
			
			// The shown count is one less than getCurrIndex. For example, index 4 of 10 gives
			// "3/10", and the same 3 and 10 are passed to the train_plan_auto_progress text.
			int nCurrIndex = plan.getCurrIndex() - 1;
			
			sb.append(getString(R.string.txt_progress)).append(": ");
			
			sb.append("</font>");
			
			sb.append("<font color='#0a9dda'>");
			
			sb.append(nCurrIndex).append("/").append(plan.getTotalCount());
			
			sb.append("</font>");
			
			sb.append("<font color='#0b0709'>");
			
			sb.append(String.format(getString(R.string.train_plan_auto_progress), nCurrIndex, plan.getTotalCount()));
			
			sb.append("</font>");
		} else {

			btnDelete.setVisibility(View.VISIBLE);

			sb.append(getString(R.string.txt_train_item)).append(": ");

			sb.append("</font>");

			sb.append("<font color='#0a9dda'>");

			sb.append(plan.getCateName());

			sb.append("</font>");
		}
		
		txtCateName.setText(Html.fromHtml(sb.toString()));
		
		return v;
		
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btn_exe_plan:
			EventBus.getDefault().post(new GEvent.ExePlanEvent((TrainPlan) v.getTag()));
			break;

		case R.id.btn_delete:
			EventBus.getDefault().post(new GEvent.DelPlanEvent((String) v.getTag()));
			break;

		default:
			break;
		}
		
	}

}
