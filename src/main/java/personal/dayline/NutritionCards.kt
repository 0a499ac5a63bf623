package personal.dayline

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fraction of the bar's width where the goal mark sits, so a ratio of 1.0 fills the bar to 0.95 of
 * its width.
 */
internal const val CALORIE_GOAL_POSITION = .95f
internal val CalorieGray=Color(0xFFBBC8C0)
internal val CalorieGreen=Color(0xFFC9EF80)
internal val CalorieRed=Color(0xFFFF827B)
private val CalorieSevere=Color(0xFFFF3B34)

/**
 * A ratio is produced only when both values exist and the goal is positive, and negative intake
 * counts as zero. For example, 2000 of a 2000 goal gives ratio 1.0 and fill 0.95, and 2200 gives
 * ratio 1.1 and raw fill 1.045.
 */
internal fun calorieProgress(value:Double?,goal:Double?):CalorieProgress{
    val ratio=if(value!=null&&goal!=null&&goal>0)value.coerceAtLeast(0.0)/goal else null
    // The goal sits at CALORIE_GOAL_POSITION of the bar, so the bar overflows a bit past the goal.
    val fill=(ratio?:0.0)*CALORIE_GOAL_POSITION
    // Fill is clamped to 0..1 for drawing. Overflow is judged on the unclamped fill, so it turns
    // true once the ratio passes about 1.0526, and the tiny epsilon keeps a fill of exactly 1.0
    // from counting.
    return CalorieProgress(fill.coerceIn(0.0,1.0).toFloat(),ratio,fill>1.00000001)
}
/**
 * Maps the ratio to a colour: gray up to 0.7, then blends toward green until 0.95, stays green to
 * 1.05, and fades back to gray by 1.1. Past 1.1 it reddens, reaching full red at 1.65. For
 * example, ratio 0.825 gives a half-way gray-green.
 */
internal fun calorieTint(ratio:Double?):Color=when{
    ratio==null||ratio<=.7->CalorieGray
    ratio<.95->lerp(CalorieGray,CalorieGreen,((ratio-.7)/.25).toFloat())
    ratio<=1.05->CalorieGreen
    ratio<=1.1->lerp(CalorieGreen,CalorieGray,((ratio-1.05)/.05).toFloat())
    else->lerp(CalorieGray,CalorieRed,((ratio-1.1)/.55).toFloat().coerceIn(0f,1f))
}

@Composable
internal fun CalorieBlock(calories:Double?,target:Double?,adding:Boolean,modifier:Modifier=Modifier){
    val progress=calorieProgress(calories,target)
    // The bar animates over 420 ms toward each new fill, while the text colours below use the
    // unanimated ratio.
    val fill by animateFloatAsState(progress.fill,tween(420),label="Потребление калорий")
    // While adding, the ratio is dropped unless it already overflows, so the text stays gray until
    // the bar breaks.
    val ratio=if(adding&&!progress.overflow)null else progress.ratio
    val textTint=when{
        // The text reddens faster than calorieTint, reaching full red at 1.27 instead of 1.65.
        ratio!=null&&ratio>1.1&&ratio<1.27->lerp(CalorieGray,CalorieRed,((ratio-1.1)/.17).toFloat())
        // The blend starts at 1.34, so the colour stays plain red from 1.27 up to 1.34 and reaches
        // CalorieSevere at 2.25.
        ratio!=null&&ratio>=1.27->lerp(CalorieRed,CalorieSevere,((ratio-1.34)/.91).toFloat().coerceIn(0f,1f))
        else->calorieTint(ratio)
    }
    // The "≥" prefix marks the amount as a lower bound while adding.
    val amount=(if(calories!=null&&adding)"≥" else "")+fmt(calories)
    val shape=RoundedCornerShape(18.dp)

    Column(modifier.fillMaxWidth(),verticalArrangement=Arrangement.spacedBy(3.dp)){
        if(progress.overflow){
            // Past ratio 1.25 the heart follows the text tint into deeper red; otherwise it is
            // plain red. Overflow guarantees a non-null ratio here.
            val heartTint=if((ratio?:0.0)>1.25)textTint else CalorieRed
            BrokenHeart(
                color=heartTint,
                modifier=Modifier.padding(start=11.dp).size(width=25.dp,height=18.dp)
                    .semantics{contentDescription="Калории вышли за предел шкалы"}
            )
        }
        Box(Modifier.fillMaxWidth().clip(shape).background(Color(0xFF20342D))){
            // Without a positive target there is no ratio, so no scale or goal mark is drawn.
            if(target!=null&&target>0){
                Canvas(Modifier.matchParentSize().semantics{
                    contentDescription="Шкала калорий. Цель на отметке 95 процентов"
                }){
                    // Width of the filled part, which is zero until the animated fill rises.
                    val active=size.width*fill
                    if(active>0f){
                        // The far gradient colour shifts from green to reddish only once the bar
                        // overflows and the ratio is over 1.1.
                        val tint=if(progress.overflow&&(progress.ratio?:0.0)>1.1)
                            0xFF69433B
                        else 0xFF52683D
                        // The gradient spans the full width but is drawn only over the active
                        // part, so a short fill shows mostly the dark start colour.
                        drawRect(Brush.horizontalGradient(listOf(Color(0xFF31493E),Color(tint)),0f,size.width),
                            size=Size(active,size.height))
                    }
                    // The goal mark is a thin vertical line at 95% of the width, inset 9 dp from
                    // the top and bottom.
                    val goal=size.width*CALORIE_GOAL_POSITION
                    drawLine(
                        CalorieGreen.copy(alpha=.64f),
                        Offset(goal,9.dp.toPx()),
                        Offset(goal,size.height-9.dp.toPx()),
                        1.25f.dp.toPx()
                    )
                }
            }
            Column(
                Modifier.fillMaxWidth().padding(start=15.dp,end=30.dp,top=13.dp,bottom=13.dp),
                verticalArrangement=Arrangement.spacedBy(3.dp)
            ){
                Text("Калории",color=CalorieGray,fontSize=13.sp)
                Text("$amount ккал",color=textTint,fontSize=27.sp,fontWeight=FontWeight.SemiBold)
                // The remaining amount is shown only for a known, non-adding total against a
                // positive target. For example, target 2000 and calories 2150 give -150, shown as
                // 150 over the goal.
                val remaining=if(target!=null&&target>0&&calories!=null&&!adding)target-calories else null
                Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(8.dp),
                    verticalAlignment=Alignment.Bottom){
                    if(remaining!=null)Text(
                        when{
                            remaining>0->"До цели ${fmt(remaining)} ккал"
                            remaining<0->"Сверх цели ${fmt(-remaining)} ккал"
                            else->"Цель достигнута"
                        },
                        Modifier.weight(1f),
                        color=CalorieGray,fontSize=12.sp
                    )
                    else Spacer(Modifier.weight(1f))
                    // The goal label depends only on target being non-null, so it shows even when
                    // the target is zero.
                    if(target!=null)Text("Цель ${fmt(target)}",color=CalorieGray,fontSize=12.sp)
                }
            }
        }
    }
}

@Composable
private fun BrokenHeart(color:Color,modifier:Modifier){
    // Pixel grid of the heart; each half is drawn separately and tilted away from the other.
    val grid=listOf("011000110","111101111","111011111","011110110","001101100","000101000","000010000")
    Canvas(modifier){
        // Dividing by 12 and 8.5 instead of the grid's 9 columns and 7 rows leaves room for each
        // half's shift and tilt inside the canvas.
        val cellWidth=size.width/12
        val cellHeight=size.height/8.5f
        fun heart(side:Int){
            withTransform({
                // The left half (side -1) moves 0.28 cells right and the right half moves 1.72
                // cells right, so a gap opens between them. Both halves also move down 0.65 cells.
                translate(side*cellWidth*.72f+cellWidth,.65f*cellHeight)
                // Each half turns 7.5 degrees in opposite directions around the grid centre at 4.5
                // by 3.5 cells.
                rotate(7.5f*side,Offset(cellWidth*4.5f,cellHeight*3.5f))
            }){
                grid.forEachIndexed{row,bits->bits.forEachIndexed{column,bit->
                    if(bit=='1'&&(if(column>=4&&(column!=4||row<4)) 1 else -1)==side)
                        drawRect(color,Offset(column*cellWidth,row*cellHeight),Size(cellWidth,cellHeight))
                }}
            }
        }
        heart(-1)
        heart(1)
    }
}

internal fun hasNutritionGoals(factor:String,calories:String):Boolean{
    // A comma is accepted as the decimal mark. NaN and infinity are rejected, and protein must be
    // above zero while calories may be zero.
    val protein=factor.replace(',', '.').toDoubleOrNull()?.takeIf{it.isFinite()&&it>0}
    val energy=calories.replace(',', '.').toDoubleOrNull()?.takeIf{it.isFinite()&&it>=0}
    return protein!=null&&energy!=null
}

@Composable
internal fun NutritionSetupCard(
    factor:String,calories:String,saveProtein:(String)->Unit,
    saveCalories:(String)->Unit,calculate:()->Unit
){
    // Tracks which inline editor is open: null, "calories" or "protein". Only one can be open at a
    // time, and the state survives configuration changes.
    var manual by rememberSaveable{mutableStateOf<String?>(null)}
    Card(Modifier.fillMaxWidth(),shape=Round){Column(Modifier.padding(16.dp),
        verticalArrangement=Arrangement.spacedBy(8.dp)){
        Text("Цели питания",fontSize=19.sp,fontWeight=FontWeight.SemiBold)
        Text("Цель по калориям",fontWeight=FontWeight.Medium)
        if(calories.isNotBlank())Text("$calories ккал в день",color=CalorieGreen,fontSize=13.sp)
        Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){
            OutlinedButton({manual="calories"},Modifier.weight(1f).testTag("manual-calories")){
                Text("Ввести",maxLines=1,softWrap=false)
            }
            Button(calculate,Modifier.weight(1f)){
                Text("Рассчитать",maxLines=1,softWrap=false)
            }
        }
        // The editor is closed before the new value is passed to saveCalories, and cancel only
        // closes it.
        if(manual=="calories")ManualNutritionGoal(false,calories,{manual=null;saveCalories(it)}){manual=null}
        Text("Цель по белку",fontWeight=FontWeight.Medium)
        listOf(
            listOf("Обычный" to "0.8","Активный" to "1.2"),
            listOf("Спорт" to "1.6","Ввести" to "")
        ).forEach{row->Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(8.dp),
            verticalAlignment=Alignment.Top){row.forEach{(title,value)->
            val subtitle=if(value.isBlank())"г/кг" else value.replace('.', ',')+" г/кг"
            // A stored factor of 0.83 also highlights the 0.8 option. The blank-valued "Ввести"
            // option is never marked as selected.
            val selected=value.isNotBlank()&&
                (factor==value||(value=="0.8"&&factor=="0.83"))
            // The blank option opens the protein editor, while each preset saves its value at
            // once.
            GoalOption(title,subtitle,selected,{
                if(value.isBlank())manual="protein" else saveProtein(value)
            },Modifier.weight(1f))
        }}}
        // A custom factor outside the presets is echoed below the options, with a comma shown as
        // the decimal mark.
        if(factor.isNotBlank()&&factor !in listOf("0.8","0.83","1.2","1.6"))
            Text("Твоя цель: ${factor.replace('.', ',')} г/кг",color=CalorieGreen,fontSize=13.sp)
        if(manual=="protein")ManualNutritionGoal(true,factor,{manual=null;saveProtein(it)}){manual=null}
    }}
}

@Composable
private fun ManualNutritionGoal(
    protein:Boolean,value:String,onSave:(String)->Unit,onCancel:()->Unit
){
    // The draft is seeded from value only when the editor first appears. Later changes to value do
    // not reset it.
    var draft by rememberSaveable{mutableStateOf(value)}
    // The draft is trimmed and commas become dots, so onSave always receives the dot form.
    val normalized=draft.trim().replace(',', '.')
    // Same limits as hasNutritionGoals: protein must be above zero, calories may be zero, and both
    // must be finite.
    val valid=normalized.toDoubleOrNull()?.takeIf{it.isFinite()&&if(protein)it>0 else it>=0}!=null
    OutlinedTextField(
        draft,
        {draft=it},
        Modifier.fillMaxWidth().testTag("manual-goal-value"),
        label={Text(if(protein)"г/кг" else "ккал в день")},
        keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Decimal),
        singleLine=true
    )
    // The text field and this row are emitted straight into the caller's Column, so they take on
    // its spacing.
    Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.End,verticalAlignment=Alignment.Top){
        TextButton(onCancel){
            Text("Отмена",maxLines=1,softWrap=false)
        }
        TextButton(
            {onSave(normalized)},
            enabled=valid
        ){
            Text("Сохранить",maxLines=1,softWrap=false)
        }
    }
}
