{
  "id": "definition_${model.key?json_string}",
  "key": "${model.key?json_string}",
  "hitIndicator": "FIRST",
  "inputExpressions": [],
  "outputExpressions": [],
  "rules": []
}
